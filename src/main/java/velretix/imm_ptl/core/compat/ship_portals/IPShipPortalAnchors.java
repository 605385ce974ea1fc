/*
 * Keeps server-side portals whose ends are driven by IPShipPortalDriver animations in step with
 * the ships that carry them. Join and leave events and portal ticks fill HOLDERS, and each holder
 * is run through check, which queues shatters in TO_SHATTER. The per-server tick confirms reported
 * ship removals, breaks portals marked broken earlier, and then drains the shatter queue. During
 * assembly or disassembly, onBlocksMoving carries, attaches, detaches or shatters the ends on the
 * moving blocks, and afterBlocksMoved must follow to refill portal areas. All state is static and
 * is reset by clearState.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.logging.LogUtils;

import de.nick1st.imm_ptl.events.ServerPortalTickEvent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalManipulation;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.animation.DeltaUnilateralPortalState;
import velretix.imm_ptl.core.portal.animation.PortalAnimation;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import velretix.q_misc_util.MiscHelper;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Lifecycle glue for ship-mounted portals.
 * <p>
 * A portal is mounted on a ship with {@link IPShipPortalDriver}s in its animation.
 * This class keeps track of the portals holding such drivers, carries their ends
 * along when blocks are assembled into or disassembled out of a ship, and shatters
 * them when their ship is removed, stays unloaded for too long, or their link
 * breaks in some other way.
 */
public final class IPShipPortalAnchors {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * How many checks an end on a ship that should be loaded but is not is given,
     * before its portal is shattered.
     */
    private static final int MISSING_CARRIER_TICKS = 600;

    /** How many chunks around an end have to be loaded before its ship is expected to be loaded. */
    private static final int MISSING_CHECK_CHUNKS = 2;

    /** How often the heavier per-holder checks run. */
    private static final int INTEGRITY_INTERVAL = 10;

    /**
     * Every live holder known on this side, keyed by portal entity uuid.
     */
    private static final Map<UUID, Portal> HOLDERS = new HashMap<>();
    /**
     * Holders that ticked their animations this tick.
     */
    private static final Set<UUID> TICKED = new HashSet<>();
    /**
     * Counts consecutive checks per holder uuid in which some mounted end had an unseen carrier
     * whose surroundings were loaded. check removes the entry on any check where no end counts as
     * missing, so the count only reaches MISSING_CARRIER_TICKS over an unbroken run.
     */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();

    /**
     * Ships known to be removed.
     */
    private static final Set<UUID> REMOVED_CARRIERS = new HashSet<>();
    /**
     * Carriers that may have been removed since the last tick. Checked on the next
     * tick instead of in the observer.
     */
    private static final Set<UUID> MAYBE_REMOVED = new HashSet<>();

    /** Portals waiting to be shattered, each with why. Acted on in {@link #tick}. */
    private static final Map<Portal, String> TO_SHATTER = new LinkedHashMap<>();

    /**
     * Only static members; never instantiated.
     */
    private IPShipPortalAnchors() {
    }

    /**
     * Must run once before any tick, and runs the driver's own init first. It wires portal ticks
     * into onHolderTick and keeps HOLDERS in step with server-side portals joining and leaving
     * levels. It also puts an observer on every server-level sub-level container, so ship
     * additions and removals reach this class.
     */
    public static void init() {
        IPShipPortalDriver.init();

        // Most holders are checked from here; holders that do not raise this event in a tick are
        // driven by tickUntickedHolders instead.
        NeoForge.EVENT_BUS.addListener(ServerPortalTickEvent.class, event ->
            onHolderTick(event.portal));

        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            if (event.getLevel().isClientSide()) {
                return;
            }
            Entity entity = event.getEntity();
            // Only portals that already carry a driver on either end are registered on joining;
            // portals mounted later are added by attach.
            if (entity instanceof Portal portal && isHolder(portal)) {
                HOLDERS.put(portal.getUUID(), portal);
            }
        });
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
            if (event.getLevel().isClientSide()) {
                return;
            }
            // Every leaving portal is dropped, holder or not, so an unloaded holder stops being
            // checked until it joins again.
            if (event.getEntity() instanceof Portal) {
                HOLDERS.remove(event.getEntity().getUUID());
            }
        });

        SableEventPlatform.INSTANCE.onSubLevelContainerReady((level, container) -> {
            // Client containers get no observer, so removal tracking exists only on the server.
            if (!(level instanceof ServerLevel)) {
                return;
            }
            container.addObserver(new SubLevelObserver() {
                @Override
                public void onSubLevelAdded(SubLevel subLevel) {
                    // A ship that comes back is no longer counted as removed.
                    if (REMOVED_CARRIERS.remove(subLevel.getUniqueId())) {
                        LOGGER.info(
                            "[IPShipPortal] ship {} is back after its removal: portals may be mounted on it again",
                            subLevel.getUniqueId()
                        );
                    }
                }

                @Override
                public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason subLevelRemovalReason) {
                    // Any other removal reason is ignored here. An end whose ship simply stops
                    // being present is then handled by the missing-carrier count in check.
                    if (subLevelRemovalReason == SubLevelRemovalReason.REMOVED) {
                        // Only recorded here; tick decides on the next server tick, where the ship
                        // counts as removed only if no level has it loaded at that point.
                        onCarrierRemoved(subLevel.getUniqueId());
                    }
                }
            });
        });
    }

    /**
     * Empties every map and set that the ticking and event code fills, including the holder
     * entities and the ids of ships counted as removed.
     */
    public static void clearState() {
        HOLDERS.clear();
        TICKED.clear();
        MISSING.clear();
        REMOVED_CARRIERS.clear();
        MAYBE_REMOVED.clear();
        TO_SHATTER.clear();
    }

    // ============================================================
    // Ticking
    // ============================================================

    public static void tick(net.minecraft.server.MinecraftServer server) {
        // Portals marked broken earlier are finished first, as soon as they are loaded, before
        // this tick's checks and shatters.
        finishBrokenLinks(server);
        // tickUntickedHolders empties TICKED at its end, so the portal tick events of the next
        // tick start from an empty set.
        tickUntickedHolders(server);
        // Carriers reported as removed count as removed only if they are not loaded anywhere now.
        if (!MAYBE_REMOVED.isEmpty()) {
            for (UUID carrierId : new ArrayList<>(MAYBE_REMOVED)) {
                // If any level's container still returns the ship, nothing is shattered and the
                // report is dropped with the rest of MAYBE_REMOVED below.
                if (!loadedAnywhere(server, carrierId)) {
                    REMOVED_CARRIERS.add(carrierId);
                    // Every holder with an end on the ship is queued; the queue is drained further
                    // down in this same call.
                    for (Portal holder : new ArrayList<>(HOLDERS.values())) {
                        if (carries(holder, carrierId)) {
                            scheduleShatter(holder, "its ship was removed");
                        }
                    }
                }
            }
            MAYBE_REMOVED.clear();
        }
        if (TO_SHATTER.isEmpty()) {
            return;
        }
        // The queue is copied and emptied before any portal is shattered, so anything scheduled
        // while shattering stays for the next tick instead of changing the map being iterated.
        List<Map.Entry<Portal, String>> due = new ArrayList<>(TO_SHATTER.entrySet());
        TO_SHATTER.clear();
        for (Map.Entry<Portal, String> entry : due) {
            // A failure on one portal is logged and the rest of the queue still runs; the failed
            // portal is not queued again.
            try {
                shatterNow(entry.getKey(), entry.getValue());
            } catch (RuntimeException e) {
                LOGGER.warn("[IPShipPortal] shattering {} failed", entry.getKey(), e);
            }
        }
    }

    /**
     * Drives and checks the holders with a mounted far end that did not tick this tick.
     */
    private static void tickUntickedHolders(net.minecraft.server.MinecraftServer server) {
        // Iterates over a copy because mergeHolders removes and puts entries in HOLDERS.
        for (Portal holder : new ArrayList<>(HOLDERS.values())) {
            if (holder.isRemoved() || TICKED.contains(holder.getUUID())) {
                continue;
            }
            // Only holders with a mounted far end are driven here; a holder mounted only on its
            // own end is skipped. A holder that mergeHolders replaces with a partner is skipped
            // too.
            if (driverOf(holder, false) == null || mergeHolders(holder) != holder) {
                continue;
            }
            // Advances the animation by hand, which moves the driven ends, then runs the same
            // check onHolderTick would, with the server tick count as the interval clock.
            holder.animation.tick(holder);
            check(holder, server.getTickCount());
        }
        // Cleared after use so a mark never lasts past one tick.
        TICKED.clear();
    }

    private static void onHolderTick(Portal portal) {
        // Runs for every server portal tick; non-holders return at once.
        if (portal.level().isClientSide() || !isHolder(portal)) {
            return;
        }
        Portal holder = mergeHolders(portal);
        // Marking the surviving holder, not necessarily this portal, keeps tickUntickedHolders
        // from driving that holder's animation a second time in this tick.
        TICKED.add(holder.getUUID());
        // When a partner took over, this portal is no longer a holder and is not checked.
        if (holder != portal) {
            return;
        }
        // putIfAbsent registers a holder that is missing from HOLDERS without replacing an
        // existing entry.
        HOLDERS.putIfAbsent(portal.getUUID(), portal);
        // The portal's own tickCount is the clock, so the INTEGRITY_INTERVAL checks of different
        // portals fall on different ticks.
        check(portal, portal.tickCount);
    }

    /**
     * Schedules the shattering of a holder whose link can no longer be kept up.
     */
    private static void check(Portal holder, int tick) {
        // With the feature off, every holder that gets checked is queued for shattering, whatever
        // the state of its ships. Each call returns after the first reason found, so one call
        // queues at most one reason.
        if (!IPShipPortals.isEnabled()) {
            scheduleShatter(holder, "ship-mounted portals are switched off");
            return;
        }
        // Runs only on one tick in INTEGRITY_INTERVAL and only for holders IPShipPortals reports
        // as range-limited. Example: with shipPortalRangeChunks 16, a strain of 16.0 holds and
        // 16.1 queues a shatter with the formatted reason.
        if (tick % INTEGRITY_INTERVAL == 0 && IPShipPortals.hasRangeLimit(holder)) {
            double strain = IPShipPortals.linkStrain(holder);
            int range = IPConfig.getConfig().shipPortalRangeChunks;
            if (strain > range) {
                scheduleShatter(
                    holder,
                    String.format("its link is under a strain of %.1f chunks, past the range of %d", strain, range)
                );
                return;
            }
        }
        // Keeps the carrier of the last end found missing. Two missing ends on one holder still
        // add only one to its count per check.
        UUID missingCarrier = null;
        // Both ends are examined, own end first; the first end that forces a shatter ends the
        // check.
        for (boolean thisSide : SIDES) {
            IPShipPortalDriver driver = driverOf(holder, thisSide);
            if (driver == null) {
                continue;
            }
            // Ships confirmed removed by tick, or given up after the missing count, shatter the
            // holder immediately.
            if (REMOVED_CARRIERS.contains(driver.carrier)) {
                scheduleShatter(holder, "its ship was removed");
                return;
            }
            // Null whenever the dimension, the container or the ship is absent, or the ship is
            // removed.
            ServerSubLevel carrier = loadedCarrier(driver);
            // A loaded carrier is tested with IPPymCompat.isHeldBuild, an unloaded one by its id
            // with isDetachedId; either one being true shatters.
            if ((carrier != null && IPPymCompat.isHeldBuild(carrier))
                || (carrier == null && IPPymCompat.isDetachedId(driver.carrier))
            ) {
                scheduleShatter(holder, "its ship is a Create: Pocket Sized hat or hat stand build");
                return;
            }
            // An end whose driver has not seen its carrier counts as missing only when
            // shouldBeLoaded says the ship would be present by now. Otherwise it does not count,
            // and if no end counts the missing run is reset below.
            if (!driver.carrierSeen()) {
                if (shouldBeLoaded(new End(holder, thisSide), driver)) {
                    missingCarrier = driver.carrier;
                }
            }
            else {
                // Frames are tested only on ends that have seen their carrier, every
                // INTEGRITY_INTERVAL ticks. face is null for a far end whose reverse portal is not
                // loaded, and any portal that is not a BreakablePortalEntity skips the test.
                Portal face = new End(holder, thisSide).face();
                if (face instanceof BreakablePortalEntity breakable
                    && tick % INTEGRITY_INTERVAL == 0
                    && !breakable.isIntactNow()
                ) {
                    scheduleShatter(holder, "its frame on the ship is broken");
                    return;
                }
            }
        }
        // No end counted as missing in this check, so the run starts again from zero.
        if (missingCarrier == null) {
            MISSING.remove(holder.getUUID());
            return;
        }
        // merge adds one per check, starting from 1 for a new entry.
        int missing = MISSING.merge(holder.getUUID(), 1, Integer::sum);
        // Equality fires once per run: at 600 the carrier is marked removed and the shatter
        // queued, and later checks catch it through REMOVED_CARRIERS. Example: a holder checked
        // every tick whose ship never appears is queued on its 600th consecutive check.
        if (missing == MISSING_CARRIER_TICKS) {
            REMOVED_CARRIERS.add(missingCarrier);
            scheduleShatter(holder, "its ship has not been loaded for 600 ticks");
        }
    }

    /**
     * Whether the ship of this end would be loaded by now if it still existed: the
     * chunks around the end are loaded and no holding chunk map keeps the ship.
     */
    private static boolean shouldBeLoaded(End end, IPShipPortalDriver driver) {
        // An unknown dimension counts as loaded, so the end is treated as missing.
        ServerLevel level = MiscHelper.getServer().getLevel(driver.dimension);
        if (level == null) {
            return true;
        }
        // The end's current world position picks the centre chunk. With MISSING_CHECK_CHUNKS of 2,
        // all 25 chunks of the 5 by 5 square around it must pass isChunkLoadedEnough.
        ChunkPos center = new ChunkPos(BlockPos.containing(end.worldState().position()));
        for (int x = center.x - MISSING_CHECK_CHUNKS; x <= center.x + MISSING_CHECK_CHUNKS; x++) {
            for (int z = center.z - MISSING_CHECK_CHUNKS; z <= center.z + MISSING_CHECK_CHUNKS; z++) {
                if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
                    // One chunk that is not loaded enough is enough for the ship to be treated as
                    // not yet due, so the end is not counted as missing.
                    return false;
                }
            }
        }
        // In a server container, a ship still kept in the holding chunk map is not counted as
        // missing. A level without a server container only needs the chunk test.
        return !(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)
            || container.getHoldingChunkMap().getHoldingSubLevel(driver.carrier) == null;
    }

    /**
     * Makes sure a cluster has a single holder. When another portal of the cluster
     * holds a mount too, one of them takes over what it can of the other's mount and
     * the other one is dropped.
     *
     * @return the holder that remains
     */
    private static Portal mergeHolders(Portal holder) {
        // Tries the reverse, parallel and flipped partners in turn and merges with the first one
        // that is also a live holder. At most one partner is merged per call.
        PortalExtension ext = PortalExtension.get(holder);
        for (Portal other : new Portal[]{ext.reversePortal, ext.parallelPortal, ext.flippedPortal}) {
            if (other == null || other == holder || other.isRemoved() || !isHolder(other)) {
                continue;
            }
            // The partner that already ticked this tick keeps the role, so an animation that has
            // already run this tick is not dropped; otherwise the portal passed in remains.
            boolean otherFirst = TICKED.contains(other.getUUID());
            Portal into = otherFirst ? other : holder;
            Portal from = otherFirst ? holder : other;
            IPShipPortalDriver moved = driverOf(from);
            // The dropped mount can be moved only if it sits at the remaining holder's far end,
            // the remaining holder has no far driver yet, and the dropped holder has a plot
            // reference state to convert from.
            boolean far = !isHolderSide(from, into);
            if (moved != null && far && driverOf(into, false) == null
                && from.animation.thisSideReferenceState != null
            ) {
                // Express the far end of the remaining holder in the plot frame of the dropped mount.
                UnilateralPortalState fromWorld = from.getThisSideState();
                UnilateralPortalState fromPlot = from.animation.thisSideReferenceState;
                UnilateralPortalState intoWorld = into.getOtherSideState();
                // Plot orientation times the conjugate of the world orientation gives the rotation
                // from world to plot for the dropped end. Applied to the remaining holder's far
                // orientation, it gives that end's orientation in plot.
                DQuaternion toPlot = fromPlot.orientation().hamiltonProduct(fromWorld.orientation().getConjugated());
                // Plot size per world size, with 1 when the world width is zero so there is no
                // division by zero. Example: plot width 2 over world width 4 gives 0.5, so a far
                // end 4 wide becomes 2 wide in plot.
                double toPlotSize = fromWorld.width() == 0 ? 1 : fromPlot.width() / fromWorld.width();
                // The position is the dropped mount's plot position taken as it is. The remaining
                // fields come from the remaining holder's far end through from(intoWorld).
                UnilateralPortalState plot = new UnilateralPortalState.Builder()
                    .from(intoWorld)
                    .position(fromPlot.position())
                    .orientation(toPlot.hamiltonProduct(intoWorld.orientation()))
                    .width(intoWorld.width() * toPlotSize)
                    .height(intoWorld.height() * toPlotSize)
                    .thickness(intoWorld.thickness() * toPlotSize)
                    .build();
                // The same driver object moves over, so its carrier, dimension and plot origin
                // carry across unchanged.
                into.animation.otherSideAnimations.add(moved);
                into.animation.otherSideReferenceState = plot;
                LOGGER.info(
                    "[IPShipPortal] {} takes the mount of {} on ship {} as its far end",
                    into, from, moved.carrier
                );
            }
            else {
                // Otherwise the dropped mount is discarded with nothing carried over.
                LOGGER.warn(
                    "[IPShipPortal] {} and {} both hold the cluster; dropping the mount of {}",
                    into, from, from
                );
            }
            // Stripping every driver and both reference states makes isHolder false for the
            // dropped portal from now on.
            from.animation.thisSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
            from.animation.otherSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
            from.animation.thisSideReferenceState = null;
            from.animation.otherSideReferenceState = null;
            // HOLDERS changes here, which is why every loop over it that can reach this point
            // iterates over a copy.
            HOLDERS.remove(from.getUUID());
            MISSING.remove(from.getUUID());
            HOLDERS.put(into.getUUID(), into);
            // Every portal of the cluster is reloaded and synced on the next tick, so clients get
            // the new holder's animation.
            PortalExtension.forClusterPortals(into, Portal::reloadAndSyncToClientNextTick);
            return into;
        }
        return holder;
    }

    private static void onCarrierRemoved(UUID carrierId) {
        // Recorded only; tick confirms or drops it on the next server tick.
        MAYBE_REMOVED.add(carrierId);
    }

    private static boolean loadedAnywhere(MinecraftServer server, UUID shipId) {
        // A level without a container is skipped; the first container that returns the ship
        // settles it.
        for (ServerLevel level : server.getAllLevels()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null && container.getSubLevel(shipId) != null) {
                return true;
            }
        }
        return false;
    }

    // ============================================================
    // Queries
    // ============================================================

    /**
     * The driver on the own end of {@code portal}, if that end is mounted.
     */
    @Nullable
    public static IPShipPortalDriver driverOf(Portal portal) {
        // IPShipPortals.mountOf chooses the own end's mount; anything there that is not an
        // IPShipPortalDriver gives null.
        return IPShipPortals.mountOf(portal) instanceof IPShipPortalDriver driver ? driver : null;
    }

    /**
     * @param thisSide which end of {@code holder} the driver sits on
     */
    @Nullable
    static IPShipPortalDriver driverOf(Portal holder, boolean thisSide) {
        // true goes through the one-argument form; false asks IPShipPortals for the other-side
        // mount and keeps it only if it is an IPShipPortalDriver.
        return thisSide
            ? driverOf(holder)
            : IPShipPortals.otherSideMountOf(holder) instanceof IPShipPortalDriver driver
                ? driver : null;
    }

    static boolean isHolder(Portal portal) {
        // A holder needs a driver on at least one end, own or far.
        return driverOf(portal, true) != null || driverOf(portal, false) != null;
    }

    /** Whether {@code holder} has an end standing on {@code carrierId}. */
    private static boolean carries(Portal holder, UUID carrierId) {
        // Compared by carrier uuid only, so a holder counts as carried even when that end's
        // dimension differs from where the ship is.
        for (boolean thisSide : SIDES) {
            IPShipPortalDriver driver = driverOf(holder, thisSide);
            if (driver != null && driver.carrier.equals(carrierId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order in which the ends are visited: own end first, then far end. In check this means a
     * reason found on the own end wins.
     */
    private static final boolean[] SIDES = {true, false};

    /**
     * Tag for a portal that left its ship while not all of its cluster was loaded:
     * the cluster is rectified once all of it is linked.
     */
    private static final String RECTIFY_WHEN_LINKED = "ip_aeronautics:rectifyWhenLinked";

    /**
     * Half-width of the cube of blocks read around each sample point, floor(p - 0.5) to floor(p +
     * 0.5). A point at x 3.2 covers x 2 and 3; at exactly 3.5 it covers 3 and 4.
     */
    private static final double SUPPORT_REACH = 0.5;
    /**
     * Cap on the divisions per axis. With the 0.25 spacing in support, portals wider or taller
     * than 16 blocks are sampled more coarsely.
     */
    private static final int SUPPORT_SAMPLES = 64;
    /**
     * Shrinks the portal box for the obstruction test. A portal plane lying on a block face leaves
     * that block's centre 0.5 away along the normal, which is not under 0.45, so the block
     * supports instead of obstructing.
     */
    private static final double SUPPORT_EPSILON = 0.05;

    public static boolean isShipMounted(Portal portal) {
        // Delegates to IPShipPortals.
        return IPShipPortals.isShipMounted(portal);
    }

    public static boolean isCarriedBy(Portal portal, SubLevel ship) {
        // Looks at both ends of the animation holder, not only the end this portal stands at, and
        // requires the portal to be in the ship's level.
        Portal holder = portal.getAnimationHolder();
        return holder != null
            && portal.level() == ship.getLevel()
            && carries(holder, ship.getUniqueId());
    }

    /** Where a mounted portal stands, and on what. */
    public record Mount(@Nullable ServerSubLevel source, @Nullable ServerSubLevel destination) {
    }

    /**
     * The mount of {@code portal}, resolved from the driver on its own side. A
     * cluster shares its holder, so asking on either partner gives the same answer.
     * <p>
     * Each end is reported only if its driver points at a ship that is loaded right
     * now.
     *
     * @return {@code null} if the portal is not ship-mounted, or if any of its ships
     *     is not loaded right now
     */
    @Nullable
    public static Mount mountFor(Portal portal) {
        Portal holder = portal.getAnimationHolder();
        if (holder == null) {
            return null;
        }
        // Tells which of the holder's ends this portal stands at, so a portal at the holder's far
        // end gets the far driver as its own.
        boolean holderSide = isHolderSide(portal, holder);
        IPShipPortalDriver own = driverOf(holder, holderSide);
        IPShipPortalDriver far = driverOf(holder, !holderSide);
        ServerSubLevel source = loadedCarrier(own);
        ServerSubLevel destination = loadedCarrier(far);
        // Neither end is mounted: the portal is not ship-mounted.
        if (own == null && far == null) {
            return null;
        }
        // A mounted end whose ship is not loaded nulls the whole answer, while an unmounted end
        // gives a null field. Example: own end mounted and loaded with the far end fixed gives
        // Mount(ship, null).
        if ((own != null && source == null) || (far != null && destination == null)) {
            return null;
        }
        return new Mount(source, destination);
    }

    @Nullable
    private static ServerSubLevel loadedCarrier(@Nullable IPShipPortalDriver driver) {
        // A null driver, an unknown dimension, no container, a sub-level that is not a
        // ServerSubLevel, or a removed ship all give null.
        ServerLevel level = driver == null ? null : MiscHelper.getServer().getLevel(driver.dimension);
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        return container != null && container.getSubLevel(driver.carrier) instanceof ServerSubLevel carrier
            && !carrier.isRemoved() ? carrier : null;
    }

    /**
     * Whether {@code portal} stands on its holder's side.
     */
    static boolean isHolderSide(Portal portal, Portal holder) {
        // Delegates to IPShipPortals.
        return IPShipPortals.isOnHolderSide(portal, holder);
    }

    /** Whether the end {@code portal} stands at is mounted. */
    static boolean isEndMounted(Portal portal) {
        Portal holder = portal.getAnimationHolder();
        // With no animation holder there is no driver, so nothing is mounted.
        return holder != null && driverOf(holder, isHolderSide(portal, holder)) != null;
    }

    /**
     * One end of a holder.
     */
    private record End(Portal holder, boolean thisSide) {
        @Nullable IPShipPortalDriver driver() {
            return driverOf(holder, thisSide);
        }

        /** That end in plot terms, or {@code null} if it has none. */
        @Nullable UnilateralPortalState plotState() {
            // The animation's reference state for that end. It is null once the end is detached or
            // was never mounted.
            return thisSide
                ? holder.animation.thisSideReferenceState
                : holder.animation.otherSideReferenceState;
        }

        /** That end as it stands in the world. */
        UnilateralPortalState worldState() {
            // Read from the holder, so this is where the driver last put the end.
            return thisSide ? holder.getThisSideState() : holder.getOtherSideState();
        }

        /** The portal standing at that end: the holder for its own end, the reverse portal otherwise. */
        @Nullable Portal face() {
            // Null when the reverse portal is not loaded.
            return thisSide ? holder : PortalExtension.get(holder).reversePortal;
        }
    }

    // ============================================================
    // Attaching and detaching
    // ============================================================

    /**
     * Mounts the own end of {@code holder} on a ship.
     *
     * @param plotState the plot-space state the end is driven from
     */
    public static void attach(
        Portal holder,
        UUID carrierId,
        UnilateralPortalState plotState,
        DeltaUnilateralPortalState currentDelta
    ) {
        // The public form always mounts the holder's own end.
        attach(holder, true, carrierId, plotState, currentDelta);
    }

    static void attach(
        Portal holder,
        boolean thisSide,
        UUID carrierId,
        UnilateralPortalState plotState,
        DeltaUnilateralPortalState currentDelta
    ) {
        // The driver's dimension is the holder's level for the own end and its destination for the
        // far end. Missing delta parts fall back to no offset, identity rotation and scale 1, and
        // only the x component of sizeScaling is used.
        IPShipPortalDriver driver = new IPShipPortalDriver(
            thisSide ? holder.level().dimension() : holder.getDestDim(),
            carrierId,
            plotState.position(),
            currentDelta.offset() == null ? Vec3.ZERO : currentDelta.offset(),
            currentDelta.rotation() == null ? DQuaternion.identity : currentDelta.rotation(),
            currentDelta.sizeScaling() == null ? 1 : currentDelta.sizeScaling().x
        );
        PortalAnimation animation = holder.animation;
        if (thisSide) {
            // Any earlier driver on this end is removed first, so an end holds at most one
            // IPShipPortalDriver and attaching again moves it to the new carrier.
            animation.thisSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
            animation.thisSideAnimations.add(driver);
            animation.thisSideReferenceState = plotState;
            // With no driver on the far end, its reference state is cleared, so a reference state
            // is kept only for a mounted end.
            if (driverOf(holder, false) == null) {
                animation.otherSideReferenceState = null;
            }
        }
        else {
            animation.otherSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
            animation.otherSideAnimations.add(driver);
            animation.otherSideReferenceState = plotState;
            // The same rule for the own end when mounting the far end.
            if (driverOf(holder, true) == null) {
                animation.thisSideReferenceState = null;
            }
        }

        // The default animation of the cluster is finished at once.
        PortalExtension.forClusterPortals(holder, p -> p.animation.defaultAnimation.durationTicks = 0);

        // Every portal of the cluster is reloaded and synced on the next tick, so clients see the
        // new animation.
        PortalExtension.forClusterPortals(holder, Portal::reloadAndSyncToClientNextTick);
        // Registering here tracks portals mounted after they joined the level, and any earlier
        // missing count starts afresh.
        HOLDERS.put(holder.getUUID(), holder);
        MISSING.remove(holder.getUUID());
        LOGGER.info(
            "[IPShipPortal] {} mounted on ship {} at {} (plot {})",
            holder, carrierId, thisSide ? "its own end" : "its far end", plotState.position()
        );
    }

    /**
     * Removes the driver from one end and puts {@code worldState} in its place.
     *
     * @param thisSide which end of {@code holder} comes off
     */
    private static void detach(Portal holder, boolean thisSide, UnilateralPortalState worldState, @Nullable BlockPortalShape worldShape, String why) {
        PortalAnimation animation = holder.animation;
        // The own end loses its driver and is set straight to worldState. A Nether-type holder
        // also takes the new frame shape, shared with its flipped twin.
        if (thisSide) {
            animation.thisSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
            animation.thisSideReferenceState = null;
            holder.setThisSideState(worldState);
            if (holder instanceof BreakablePortalEntity breakable && worldShape != null) {
                setShipSideShape(breakable, worldShape);
            }
        }
        else {
            animation.otherSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
            animation.otherSideReferenceState = null;
            // The far end is set by rebuilding the whole portal state from the current own-end
            // state and worldState. Its shape goes to the reverse portal, whose frame stands at
            // that end.
            holder.setPortalState(UnilateralPortalState.combine(holder.getThisSideState(), worldState));
            if (PortalExtension.get(holder).reversePortal
                instanceof BreakablePortalEntity reverse
                && worldShape != null
            ) {
                setShipSideShape(reverse, worldShape);
            }
        }

        // Once neither end has a driver, both reference states go and the portal stops being
        // tracked; a portal with one end still mounted stays a holder.
        if (!isHolder(holder)) {
            animation.thisSideReferenceState = null;
            animation.otherSideReferenceState = null;
            HOLDERS.remove(holder.getUUID());
            MISSING.remove(holder.getUUID());
        }
        holder.reloadPortal();
        // Cluster portals that are not loaded now are moved once they are linked again.
        PortalExtension links = PortalExtension.get(holder);
        // Partners that are not loaded cannot be moved now; the persistent tag lets
        // rectifyWhenLinked move them once all three are linked.
        if (links.flippedPortal == null || links.reversePortal == null || links.parallelPortal == null) {
            holder.getPersistentData().putBoolean(RECTIFY_WHEN_LINKED, true);
        }
        LOGGER.info(
            "[IPShipPortal] {} is no longer on a ship at {} ({})",
            holder, thisSide ? "its own end" : "its far end", why
        );
    }

    /**
     * Carries out a cluster movement that was deferred until the whole cluster is linked.
     */
    public static void rectifyWhenLinked(Portal portal) {
        // Does nothing unless detach set the tag. The tag lives in the entity's persistent data,
        // so it is saved with the portal.
        if (!portal.getPersistentData().getBoolean(RECTIFY_WHEN_LINKED)) {
            return;
        }
        PortalExtension links = PortalExtension.get(portal);
        // Keeps the tag and waits while any of the three partners is unlinked. The tag is removed
        // before rectifying, so the move runs once.
        if (links.flippedPortal == null || links.reversePortal == null || links.parallelPortal == null) {
            return;
        }
        portal.getPersistentData().remove(RECTIFY_WHEN_LINKED);
        portal.rectifyClusterPortals(true);
        LOGGER.info(
            "[IPShipPortal] {}: moved the portals of its cluster that were not loaded when it left its ship",
            portal
        );
    }

    /**
     * Mounts one end of a portal, in plot space. {@code toPlot} converts that end's
     * current world-space state into its plot-space one.
     *
     * @param portal the portal standing at the end to mount
     * @param carrierId the ship carrying the end
     * @param toPlot the end's world state, to its plot-space one
     */
    static void mountEnd(Portal portal, UUID carrierId, UnaryOperator<UnilateralPortalState> toPlot) {
        Portal existing = portal.getAnimationHolder();
        // Without an existing animation holder, the portal itself becomes the holder; isHolderSide
        // then tells which of its ends this is.
        Portal holder = existing != null ? existing : portal;
        boolean thisSide = isHolderSide(portal, holder);

        UnilateralPortalState world = thisSide ? holder.getThisSideState() : holder.getOtherSideState();
        // fromDiff(plot, world) then gives the delta from the plot state to the current world
        // state, so the driver starts by reproducing where the end already is.
        UnilateralPortalState plot = toPlot.apply(world);
        // The driver starts at the current world state, so nothing moves during the attachment.
        attach(holder, thisSide, carrierId, plot, DeltaUnilateralPortalState.fromDiff(plot, world));
    }

    /**
     * Sets the shape of a Nether portal and of its flipped twin.
     */
    private static void setShipSideShape(BreakablePortalEntity holder, BlockPortalShape shape) {
        // The flipped twin shares the shape; the reverse portal at the other end keeps its own.
        holder.blockPortalShape = shape;
        if (PortalExtension.get(holder).flippedPortal instanceof BreakablePortalEntity flipped) {
            flipped.blockPortalShape = shape;
        }
    }

    // ============================================================
    // Breaking a link
    // ============================================================

    /**
     * Shatters every portal with an end standing on {@code carrierId}.
     */
    public static void shatterCarriedPortals(UUID carrierId, String reason) {
        // Shatters immediately instead of queuing, over a copy because shatterNow removes members
        // from HOLDERS.
        for (Portal holder : new ArrayList<>(HOLDERS.values())) {
            if (carries(holder, carrierId)) {
                shatterNow(holder, reason);
            }
        }
    }

    /**
     * The portal came out of a Create: Pocket Sized case: the rest of its cluster is
     * marked as broken.
     */
    public static void dropFromCase(Portal portal) {
        LOGGER.info(
            "[IPShipPortal] {} came out of a Create: Pocket Sized case: dropping it, the rest of its cluster breaks",
            portal
        );
        // The portal itself is not broken here. Its partners' ids go to the broken-links store,
        // and finishBrokenLinks breaks each one once it is loaded.
        IPShipPortalBrokenLinks broken = IPShipPortalBrokenLinks.of(MiscHelper.getServer());
        clusterIds(portal).forEach(broken::add);
    }

    /**
     * Queues a holder to be shattered on the next server tick. The first reason wins.
     */
    private static void scheduleShatter(Portal holder, String reason) {
        // putIfAbsent keeps the first reason, and entries are per Portal object, so a portal
        // queued twice in one tick is shattered once.
        TO_SHATTER.putIfAbsent(holder, reason);
    }

    /**
     * Breaks the loaded portals of the cluster and marks the members that are not
     * loaded, or wait for their ship, as broken so they break later.
     */
    public static void shatterNow(Portal portal, String reason) {
        IPShipPortalBrokenLinks broken = IPShipPortalBrokenLinks.of(portal.getServer());
        // A removed portal, or one already marked broken, is left alone, which also stops a
        // cluster from being shattered twice.
        if (portal.isRemoved() || broken.contains(portal.getUUID())) {
            return;
        }
        LOGGER.info("[IPShipPortal] shattering {}: {}", portal, reason);
        List<Portal> members = new ArrayList<>();
        // Gathers the loaded cluster portals in visiting order, without repeats.
        PortalExtension.forClusterPortals(portal, p -> {
            if (!members.contains(p)) {
                members.add(p);
            }
        });
        Set<UUID> memberIds = members.stream().map(Entity::getUUID).collect(Collectors.toSet());
        // Linked portals that are not loaded break once they are.
        for (Portal member : members) {
            // Ids a member links to that are not among the loaded members belong to unloaded
            // partners. They are marked broken and finished later by finishBrokenLinks.
            for (UUID id : clusterIds(member)) {
                if (!memberIds.contains(id)) {
                    broken.add(id);
                }
            }
        }
        // Taken once from the portal given and used for every member.
        Portal holder = portal.getAnimationHolder();
        List<Portal> breaking = new ArrayList<>();
        for (Portal member : members) {
            // Every member stops being tracked, including those that are only made inert.
            HOLDERS.remove(member.getUUID());
            MISSING.remove(member.getUUID());
            // A member whose end is on a ship that is unloaded but not removed is not broken now.
            // It is marked broken and made inert until finishBrokenLinks meets it again.
            if (waitsForItsShip(holder, member)) {
                broken.add(member.getUUID());
                makeInert(member);
                continue;
            }
            breaking.add(member);
        }
        // Effects for all breaking members are played before any is broken, once per dimension and
        // block position, so twins at one place make one sound.
        Set<String> effectsAt = new HashSet<>();
        for (Portal member : breaking) {
            shatterEffectsOnce(effectsAt, member);
        }
        breaking.forEach(IPShipPortalAnchors::breakPortal);
    }

    private static Set<UUID> clusterIds(Portal portal) {
        PortalExtension extension = PortalExtension.get(portal);
        Set<UUID> ids = new HashSet<>();
        // Null ids are skipped. A two-way Nether-type portal also adds its own reversePortalId;
        // the set merges it with the extension's reverse id when they are equal.
        for (UUID id : new UUID[]{extension.flippedPortalId, extension.reversePortalId, extension.parallelPortalId}) {
            if (id != null) {
                ids.add(id);
            }
        }
        if (portal instanceof BreakablePortalEntity breakable && !breakable.isOneWay()) {
            ids.add(breakable.reversePortalId);
        }
        return ids;
    }

    /**
     * Whether the end {@code member} stands at is on a ship that is not loaded, but not removed either.
     */
    private static boolean waitsForItsShip(@Nullable Portal holder, Portal member) {
        // A null holder, an unmounted end, or a removed ship all mean the member does not wait and
        // is broken now.
        IPShipPortalDriver driver = holder == null ? null : driverOf(holder, isHolderSide(member, holder));
        return driver != null && !REMOVED_CARRIERS.contains(driver.carrier) && loadedCarrier(driver) == null;
    }

    private static void makeInert(Portal portal) {
        // A Nether-type portal is also made unbreakable, so a partner's break leaves it waiting;
        // breakPortal makes it breakable again.
        if (portal instanceof BreakablePortalEntity breakable) {
            breakable.unbreakable = true;
        }
        // Already invisible portals are left as they are, so repeated calls from finishBrokenLinks
        // on later ticks do not resync each time.
        if (!portal.isVisible()) {
            return;
        }
        portal.setIsVisible(false);
        portal.setTeleportable(false);
        portal.reloadAndSyncToClient();
    }

    private static void breakPortal(Portal portal) {
        // A breakable portal is made breakable first and then broken together with its blocks. If
        // that throws, the entity is killed instead, as are all other portal types.
        if (portal instanceof BreakablePortalEntity breakable) {
            breakable.unbreakable = false;
            try {
                breakable.breakPortalNow();
            } catch (RuntimeException e) {
                LOGGER.debug(
                    "[IPShipPortal] {} could not clear its portal blocks ({}); removing it",
                    portal, e.toString()
                );
                portal.remove(Entity.RemovalReason.KILLED);
            }
            return;
        }
        portal.remove(Entity.RemovalReason.KILLED);
    }

    /**
     * Breaks the portals marked as broken that are loaded now. One that stands on a
     * ship that is not loaded is only made inert.
     */
    private static void finishBrokenLinks(MinecraftServer server) {
        IPShipPortalBrokenLinks broken = IPShipPortalBrokenLinks.of(server);
        // Nothing to do when the store is empty.
        if (broken.isEmpty()) {
            return;
        }
        Set<String> effectsAt = new HashSet<>();
        // For each id the levels are searched until the entity is found; an id found in no level
        // stays in the store for a later tick.
        for (UUID id : broken.portals()) {
            for (ServerLevel level : server.getAllLevels()) {
                if (!(level.getEntity(id) instanceof Portal portal)) {
                    continue;
                }
                // A Nether-type portal on an unloaded ship is only hidden and stays in the store,
                // so it is broken on a later tick.
                if (portal instanceof BreakablePortalEntity breakable && IPShipPortals.isOnUnloadedShip(breakable)) {
                    makeInert(portal);
                    break;
                }
                LOGGER.info("[IPShipPortal] finishing the break of {}", portal);
                shatterEffectsOnce(effectsAt, portal);
                breakPortal(portal);
                // Only a portal actually broken leaves the store.
                broken.remove(id);
                break;
            }
        }
    }

    /** Plays the shatter effects, once per place. */
    private static void shatterEffectsOnce(Set<String> effectsAt, Portal portal) {
        // The key is the dimension id plus the block containing the origin, so two portals whose
        // origins share a block play one effect.
        String place = portal.level().dimension().location() + " " + BlockPos.containing(portal.getOriginPos());
        if (effectsAt.add(place) && portal.level() instanceof ServerLevel level) {
            shatterEffects(level, portal);
        }
    }

    private static void shatterEffects(ServerLevel level, Portal portal) {
        Vec3 o = portal.getOriginPos();
        // Sound and 80 particles come from the server level, with the particle spread at 35
        // percent of the portal box on each axis.
        level.playSound(null, o.x, o.y, o.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.5F, 0.6F);
        AABB box = portal.getBoundingBox();
        level.sendParticles(
            ParticleTypes.REVERSE_PORTAL, o.x, o.y, o.z, 80,
            box.getXsize() * 0.35, box.getYsize() * 0.35, box.getZsize() * 0.35, 0.05
        );
    }

    // ============================================================
    // Detection in the world
    // ============================================================

    record Support(Set<BlockPos> blocks, boolean obstructed) {
    }

    /**
     * The solid blocks around a portal state, sampled over its area. A block inside
     * the portal itself obstructs it; the others support it.
     */
    static Support support(Level level, UnilateralPortalState state) {
        // Samples are spaced 0.25 blocks along width and height. Example: a portal 2 wide and 3
        // high gets countW 8 and countH 12, so 9 by 13 sample points including both edges.
        final double PORTAL_PIXEL = 0.25;
        Vec3 w = state.getAxisW();
        Vec3 h = state.getAxisH();
        Vec3 n = state.getNormal();
        // Half-sizes of the portal box less SUPPORT_EPSILON. Along the normal, the half-extent is
        // that of a unit block on the normal, not the portal's thickness: 0.45 for an axis-aligned
        // normal.
        double limitW = state.width() / 2 - SUPPORT_EPSILON;
        double limitH = state.height() / 2 - SUPPORT_EPSILON;
        double limitN = halfExtent(n) - SUPPORT_EPSILON;
        // At least one division, so the sample fraction never divides by zero, even for a
        // zero-sized portal.
        int countW = Math.max(1, Math.min(SUPPORT_SAMPLES, (int) Math.ceil(state.width() / PORTAL_PIXEL)));
        int countH = Math.max(1, Math.min(SUPPORT_SAMPLES, (int) Math.ceil(state.height() / PORTAL_PIXEL)));
        Set<BlockPos> checked = new HashSet<>();
        Set<BlockPos> found = new HashSet<>();
        boolean obstructed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int iw = 0; iw <= countW; iw++)
            for (int ih = 0; ih <= countH; ih++) {
                // iw / countW - 0.5 runs from -0.5 to 0.5, placing samples from one edge to the
                // other across the portal.
                Vec3 point = state.position()
                    .add(w.scale(state.width() * ((double) iw / countW - 0.5)))
                    .add(h.scale(state.height() * ((double) ih / countH - 0.5)));
                // The blocks within reach of this sample point.
                for (int x = Mth.floor(point.x - SUPPORT_REACH); x <= Mth.floor(point.x + SUPPORT_REACH); x++)
                for (int y = Mth.floor(point.y - SUPPORT_REACH); y <= Mth.floor(point.y + SUPPORT_REACH); y++)
                for (int z = Mth.floor(point.z - SUPPORT_REACH); z <= Mth.floor(point.z + SUPPORT_REACH); z++) {
                    pos.set(x, y, z);
                    // An immutable copy is stored because pos is reused. Each block is read once,
                    // although the cubes around neighbouring sample points overlap.
                    if (!checked.add(pos.immutable())) {
                        continue;
                    }
                    BlockState block = level.getBlockState(pos);
                    // Only blocks with a non-empty collision shape count at all.
                    if (block.isAir() || block.getCollisionShape(level, pos).isEmpty()) {
                        continue;
                    }
                    // The block centre relative to the portal centre is projected on the three
                    // axes. Within all three limits it lies inside the portal and obstructs;
                    // otherwise the block is support, including blocks beside or behind the portal
                    // plane.
                    Vec3 center = Vec3.atCenterOf(pos).subtract(state.position());
                    if (Math.abs(center.dot(n)) < limitN && Math.abs(center.dot(w)) < limitW && Math.abs(center.dot(h)) < limitH) {
                        obstructed = true;
                    }
                    else {
                        found.add(pos.immutable());
                    }
                }
            }
        return new Support(found, obstructed);
    }

    /** Half the extent of a unit block along {@code d}. */
    private static double halfExtent(Vec3 d) {
        // Half-size of a unit cube projected on a unit direction: 0.5 for a normal along an axis,
        // about 0.707 for (0.707, 0, 0.707).
        return 0.5 * (Math.abs(d.x) + Math.abs(d.y) + Math.abs(d.z));
    }

    /**
     * One of the support blocks that moved, if more than half of them did.
     */
    @Nullable
    private static BlockPos carriedBlock(Set<BlockPos> support, Set<BlockPos> moved) {
        // A strict majority is needed. With 4 support blocks, 3 moved returns one of them and 2
        // moved return null; an empty set always gives null since 0 > 0 fails.
        BlockPos any = null;
        int in = 0;
        for (BlockPos pos : support) {
            if (moved.contains(pos)) {
                in++;
                any = pos;
            }
        }
        return in * 2 > support.size() ? any : null;
    }

    /**
     * Mounts each end of a portal made with the portal wand or {@code /portal} that
     * is not on a ship yet on the ship whose blocks it touches most.
     *
     * @return {@code null} on success, otherwise the reason to show a player
     */
    @Nullable
    public static String mountCustom(Portal portal) {
        // The feature switch is checked before any end is looked at.
        if (!IPShipPortals.isEnabled()) {
            return "ship-mounted portals are switched off";
        }
        PortalExtension ext = PortalExtension.get(portal);
        List<ShipSide> sides = new ArrayList<>();
        String refusal = null;
        boolean anyFree = false;
        // Each end of the cluster can take the ship it is touching, independently of the other.
        for (Portal[] end : new Portal[][]{{portal, ext.flippedPortal}, {ext.reversePortal, ext.parallelPortal}}) {
            // Each end is judged through its first present portal: the portal or its flipped twin
            // for this end, the reverse or parallel portal for the far end.
            Portal face = end[0] != null ? end[0] : end[1];
            if (face == null) {
                continue;
            }
            // Only the first refusal is kept for the message; a refused end is skipped while the
            // other may still be mounted.
            String why = whyNotCustomMount(face);
            if (why != null) {
                refusal = refusal == null ? why : refusal;
                continue;
            }
            anyFree = true;
            ShipSide side = shipSideOf(end[0], end[1]);
            if (side != null) {
                sides.add(side);
            }
        }
        // When no end touches a ship, the message depends on whether any end could have been
        // mounted at all; otherwise the first refusal is returned.
        if (sides.isEmpty()) {
            return anyFree
                ? "no side of it that is not on a ship yet touches a ship's blocks "
                + "(a ship passing through it does not count)"
                : refusal;
        }
        // Mounting starts only after both ends have been examined. The plot state is worked out
        // again by mountEnd from the ship's current logical pose.
        for (ShipSide side : sides) {
            Pose3dc pose = side.ship().logicalPose();
            mountEnd(side.portal(), side.ship().getUniqueId(), world -> toPlot(world, pose));
        }
        return null;
    }

    private record ShipSide(Portal portal, SubLevel ship, UnilateralPortalState plotState) {
    }

    /**
     * The ship an end touches, looked up on {@code face} first and on {@code otherFace} otherwise.
     */
    @Nullable
    private static ShipSide shipSideOf(@Nullable Portal face, @Nullable Portal otherFace) {
        // The first portal given is tried first; the second one is consulted only when the first
        // is null or finds no ship.
        ShipSide side = face == null ? null : shipSideOf(face);
        return side == null && otherFace != null ? shipSideOf(otherFace) : side;
    }

    @Nullable
    private static ShipSide shipSideOf(Portal portal) {
        // Looks at every ship whose bounds meet the portal box grown by one block, skipping
        // removed ships and held builds, and picks the one with the most support blocks. Ties keep
        // the ship found first, and a ship with no support never wins.
        Level level = portal.level();
        UnilateralPortalState world = portal.getThisSideState();
        ShipSide best = null;
        int bestCount = 0;
        for (SubLevel ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(portal.getBoundingBox().inflate(1)))) {
            if (ship.isRemoved() || IPPymCompat.isHeldBuild(ship)) {
                continue;
            }
            // Support is measured in the ship's plot, where its blocks are, so the world state is
            // moved into that plot first.
            UnilateralPortalState plot = toPlot(world, ship.logicalPose());
            Support support = support(level, plot);
            // A ship with blocks inside the portal passes through it and does not count.
            if (support.obstructed()) {
                continue;
            }
            if (support.blocks().size() > bestCount) {
                best = new ShipSide(portal, ship, plot);
                bestCount = support.blocks().size();
            }
        }
        return best;
    }

    /**
     * @return {@code null} on success, otherwise the reason to show a player
     */
    @Nullable
    public static String unmountCustom(Portal portal) {
        // The checks look at the animation holder, so asking on any portal of the cluster unmounts
        // the same holder.
        Portal holder = portal.getAnimationHolder();
        if (holder == null || !isHolder(holder)) {
            return "it is not mounted on a ship";
        }
        // Nether-type holders are refused here; they only come off through onBlocksMoving during
        // disassembly.
        if (!isCustom(holder)) {
            return "nether portals on ships come off by disassembling the ship";
        }
        // Each mounted side comes off at its current world state.
        for (boolean thisSide : SIDES) {
            if (driverOf(holder, thisSide) != null) {
                // No shape is passed, since portals of the plain type keep no frame shape.
                detach(holder, thisSide, new End(holder, thisSide).worldState(), null, "unmounted by command");
            }
        }
        return null;
    }

    /** A world state in the plot frame of a ship at {@code pose}. */
    static UnilateralPortalState toPlot(UnilateralPortalState world, Pose3dc pose) {
        // Positions go through the pose inverse, and axes go through it as normals and are
        // renormalised before the orientation is rebuilt. Sizes are divided by the ship's scale:
        // with scale 2, a world portal 4 wide is 2 wide in plot.
        double scale = IPShipScale.of(pose);
        return new UnilateralPortalState(
            world.dimension(),
            pose.transformPositionInverse(world.position()),
            PortalManipulation.getPortalOrientationQuaternion(
                pose.transformNormalInverse(world.getAxisW()).normalize(),
                pose.transformNormalInverse(world.getAxisH()).normalize()
            ),
            world.width() / scale, world.height() / scale, world.thickness() / scale
        );
    }

    /**
     * Whether a portal can be mounted, shared by the wand and the command.
     *
     * @return {@code null} if it can be mounted, otherwise the reason to show a player
     */
    @Nullable
    public static String whyNotCustomMount(Portal portal) {
        // The checks run in order and the first failure gives the reason.
        if (!isCustom(portal)) {
            return "only portals made with the portal wand or /portal commands can be mounted";
        }
        if (!PortalExtension.get(portal).bindCluster) {
            return "its portals are not bound as a cluster "
                + "(/portal set_portal_nbt {bindCluster:true})";
        }
        Portal holder = portal.getAnimationHolder();
        // A cluster whose animation holder has no ship driver is refused.
        if (holder != null && !isHolder(holder)) {
            return "it has an animation";
        }
        if (isEndMounted(portal)) {
            return "this side of it is on a ship already";
        }
        return null;
    }

    /**
     * Mounts the custom portals whose support blocks are mostly being assembled into a ship.
     */
    private static void captureCustomPortals(
        ServerLevel level, AssemblyTransform transform, Set<BlockPos> moved,
        List<Portal> worldPortals, Set<UUID> handled
    ) {
        // Nothing is captured with the feature off; such portals stay in the world.
        if (!IPShipPortals.isEnabled()) {
            return;
        }
        Map<Portal, BlockPos> captured = new LinkedHashMap<>();
        // All captures are found before any portal is mounted, so mounting does not change the
        // support measured for a later portal.
        for (Portal portal : worldPortals) {
            if (!isCustom(portal) || portal.isRemoved()) {
                continue;
            }
            // Support is measured in the world, where the portal stands before the move. Most of
            // it has to be among the moving blocks.
            BlockPos anchor = carriedBlock(
                support(level, portal.getThisSideState()).blocks(), moved);
            if (anchor != null) {
                captured.put(portal, anchor);
            }
        }
        for (Map.Entry<Portal, BlockPos> entry : captured.entrySet()) {
            Portal portal = entry.getKey();
            // handled is shared with onBlocksMoving. A portal already handled, or the flipped twin
            // of one just handled, is skipped, so a twin pair mounts once.
            if (!handled.add(portal.getUUID())) {
                continue;
            }
            PortalExtension ext = PortalExtension.get(portal);
            if (ext.flippedPortal != null) {
                handled.add(ext.flippedPortal.getUUID());
            }
            String refusal = whyNotCustomMount(portal);
            // The ship is looked up where the anchor block lands after the transform, and only
            // when no refusal was found.
            SubLevel carrier = refusal == null
                ? Sable.HELPER.getContaining(level, transform.apply(entry.getValue()))
                : null;
            if (refusal == null && carrier == null) {
                refusal = "its blocks are being assembled into a plot without a ship";
            }
            if (refusal != null) {
                LOGGER.info(
                    "[IPShipPortal] not mounting {} on the ship being assembled, it stays in the world: {}",
                    portal, refusal
                );
                continue;
            }
            // The end's plot state is its world state moved by the same transform as the blocks.
            mountEnd(portal, carrier.getUniqueId(), world -> transformState(world, transform));
        }
    }

    /**
     * A portal made with the portal wand or {@code /portal}: the plain portal type, not global.
     */
    public static boolean isCustom(Portal portal) {
        // Global portals and other portal types, such as the Nether-type ones, are not counted.
        return portal.getType() == Portal.ENTITY_TYPE && !portal.getIsGlobal();
    }

    // ============================================================
    // Blocks moving into and out of a carrier
    // ============================================================

    /**
     * Carries the portal ends standing on the moving blocks along with them.
     *
     * @param worldPortals the portals living next to the moved blocks, read before the move
     */
    public static void onBlocksMoving(
        ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks,
        List<Portal> worldPortals
    ) {
        // Mounted ends in this level that have a plot state are collected first; attach and detach
        // below change HOLDERS, which must not be iterated while they run.
        List<End> ends = new ArrayList<>();
        for (Portal holder : HOLDERS.values()) {
            if (holder.isRemoved()) {
                continue;
            }
            for (boolean thisSide : SIDES) {
                End end = new End(holder, thisSide);
                IPShipPortalDriver driver = end.driver();
                if (driver != null && driver.dimension == level.dimension() && end.plotState() != null) {
                    ends.add(end);
                }
            }
        }
        // Nothing to do when no world portal and no mounted end could be touched, or when no block
        // moves.
        if (worldPortals.isEmpty() && ends.isEmpty()) {
            return;
        }
        Set<BlockPos> moved = new HashSet<>();
        for (BlockPos b : blocks) {
            moved.add(b.immutable());
        }
        if (moved.isEmpty()) {
            return;
        }

        // Ends already on a ship move with the blocks they stand on.
        for (End end : ends) {
            if (end.holder().isRemoved() || end.driver() == null) {
                continue;
            }
            // Nether-type ends move by their frame, stored on the face portal. Without that portal
            // loaded, or without its shape, the end cannot be judged and stays where it is.
            if (end.holder() instanceof BreakablePortalEntity) {
                if (!(end.face() instanceof BreakablePortalEntity face)
                    || face.blockPortalShape == null) {
                    LOGGER.warn(
                        "[IPShipPortal] cannot tell whether {}'s far end moves: "
                            + "its portals there are not loaded",
                        end.holder()
                    );
                    continue;
                }
                moveNetherMount(level, transform, moved, end, face);
                continue;
            }
            // Other holders are moved by their support blocks.
            moveCustomMount(level, transform, moved, end);
        }

        // Each cluster is handled once.
        Set<UUID> handled = new HashSet<>();
        // Custom portals are captured before the Nether-type loop below, and both share handled.
        captureCustomPortals(level, transform, moved, worldPortals, handled);

        for (Portal p : worldPortals) {
            // Only Nether-type world portals not yet handled go on; their twins are marked handled
            // as soon as one is taken.
            if (!(p instanceof BreakablePortalEntity portal)
                || portal.isRemoved()
                || handled.contains(portal.getUUID())
            ) {
                continue;
            }
            // A frame that the move does not touch leaves its portal alone.
            Coverage coverage = coverage(portal.blockPortalShape, moved);
            if (coverage == Coverage.NONE) {
                continue;
            }
            handled.add(portal.getUUID());
            Portal flipped = PortalExtension.get(portal).flippedPortal;
            if (flipped != null) {
                handled.add(flipped.getUUID());
            }
            if (!IPShipPortals.isEnabled()) {
                // With the feature off, the portal is broken without effects or cluster handling.
                LOGGER.info(
                    "[IPShipPortal] breaking {} because its blocks are being assembled into a physics object",
                    portal
                );
                portal.breakPortalNow();
                continue;
            }
            // A split frame, or a frame still standing while its area moves, shatters the whole
            // cluster at once.
            if (coverage == Coverage.PARTIAL) {
                shatterNow(portal, "only part of its frame is being assembled into a ship");
                continue;
            }
            // An end already on a ship is shattered rather than mounted a second time.
            if (isEndMounted(portal)) {
                shatterNow(portal, "it is on a ship already");
                continue;
            }
            // The shape is moved with the blocks, and the carrier is looked up at its new anchor.
            BlockPortalShape plotShape = transformShape(portal.blockPortalShape, transform);
            SubLevel carrier = Sable.HELPER.getContaining(level, plotShape.anchor);
            if (carrier == null) {
                shatterNow(portal, "its frame is being assembled into a plot without a ship");
                continue;
            }
            // Placeholders are carried and the shape is set on the portal and its flipped twin
            // before mountEnd reads the world state.
            carryPortalBlocks(level, portal.blockPortalShape, plotShape, moved);
            setShipSideShape(portal, plotShape);
            mountEnd(portal, carrier.getUniqueId(), world -> transformState(world, transform));
        }
    }

    private static void moveNetherMount(
        ServerLevel level, AssemblyTransform transform, Set<BlockPos> moved,
        End end, BreakablePortalEntity face
    ) {
        // Moving no frame block and no area block leaves the end as it is.
        Coverage coverage = coverage(face.blockPortalShape, moved);
        if (coverage == Coverage.NONE) {
            return;
        }
        if (coverage == Coverage.PARTIAL) {
            shatterNow(end.holder(), "its frame was split by a ship being assembled or disassembled");
            return;
        }
        // Worked out from the plot state, since the frame of a mounted end stands in plot space.
        UnilateralPortalState newState = transformState(end.plotState(), transform);
        BlockPortalShape newShape = transformShape(face.blockPortalShape, transform);
        carryPortalBlocks(level, face.blockPortalShape, newShape, moved);

        // The moved origin decides: still in plot space means a ship's plot, so the end is
        // attached there; anywhere else means it was disassembled into the world.
        if (IPSableCompatHelper.isPlotSpacePosition(newState.position().x, newState.position().z)) {
            // Moved to another plot: mount it on the ship there.
            SubLevel newCarrier = Sable.HELPER.getContaining(level, newShape.anchor);
            if (newCarrier == null) {
                shatterNow(end.holder(), "its frame moved into a plot without a ship");
                return;
            }
            setShipSideShape(face, newShape);
            // The delta from the new plot state to the end's current world state keeps the end in
            // place in the world at the moment of reattachment.
            attach(
                end.holder(), end.thisSide(), newCarrier.getUniqueId(),
                newState, DeltaUnilateralPortalState.fromDiff(newState, end.worldState())
            );
        }
        else {
            // Back in the world at newState, with the frame shape moved too.
            detach(end.holder(), end.thisSide(), newState, newShape, "disassembled");
        }
    }

    /**
     * Carries a mounted custom portal end across one assembly transform: onto another
     * ship if it stays in plot space, back into the world otherwise.
     */
    private static void moveCustomMount(
        ServerLevel level, AssemblyTransform transform, Set<BlockPos> moved, End end
    ) {
        // Support is measured in plot, where the mounted end stands; most of it has to be moving
        // for the end to move.
        IPShipPortalDriver driver = end.driver();
        UnilateralPortalState plotState = end.plotState();
        Set<BlockPos> support = support(level, plotState).blocks();
        BlockPos anchor = carriedBlock(support, moved);
        if (support.isEmpty()) {
            // Without support blocks, the end follows its own ship when that is disassembled into the world.
            BlockPos any = moved.iterator().next();
            // The first block of the set, in iteration order, stands for the whole move: it must
            // be on this end's own carrier and land outside plot space.
            SubLevel from = Sable.HELPER.getContaining(level, any);
            BlockPos to = transform.apply(any);
            if (from != null
                && from.getUniqueId().equals(driver.carrier)
                && !IPSableCompatHelper.isPlotSpacePosition(to.getX(), to.getZ())
            ) {
                anchor = any;
            }
        }
        // Neither most of the support nor the fallback moved, so the end stays.
        if (anchor == null) {
            return;
        }
        UnilateralPortalState newState = transformState(plotState, transform);
        BlockPos newAnchor = transform.apply(anchor);
        // A new anchor outside plot space means disassembly into the world, so the end is detached
        // at its moved state.
        if (!IPSableCompatHelper.isPlotSpacePosition(newAnchor.getX(), newAnchor.getZ())) {
            detach(end.holder(), end.thisSide(), newState, null, "disassembled");
            return;
        }
        SubLevel newCarrier = Sable.HELPER.getContaining(level, newAnchor);
        if (newCarrier == null) {
            // Queued for the next tick, whereas the Nether-type case shatters at once.
            scheduleShatter(end.holder(), "its blocks moved into a plot without a ship");
            return;
        }
        attach(
            end.holder(), end.thisSide(), newCarrier.getUniqueId(),
            newState, DeltaUnilateralPortalState.fromDiff(newState, end.worldState())
        );
    }

    /**
     * How much of a portal shape moves.
     */
    private enum Coverage {
        NONE, PARTIAL, WHOLE
    }

    /**
     * How much of a shape's frame moved. The shape counts as {@code WHOLE} only when
     * its whole frame moves; a frame that does not move but whose area does counts
     * as {@code PARTIAL}.
     */
    private static Coverage coverage(@Nullable BlockPortalShape shape, Set<BlockPos> moved) {
        // A null shape never moves. An empty frame counts as WHOLE, since 0 equals 0.
        if (shape == null) {
            return Coverage.NONE;
        }
        int in = 0;
        int total = 0;
        // Only frame blocks without corners count, so corners may stay behind on a WHOLE move.
        // Example: a frame of 10 such blocks gives WHOLE with 10 moved, PARTIAL with 4, and with
        // none moved PARTIAL only if an area block moved.
        for (BlockPos pos : shape.frameAreaWithoutCorner) {
            total++;
            if (moved.contains(pos)) {
                in++;
            }
        }
        if (in == total) {
            return Coverage.WHOLE;
        }
        if (in > 0) {
            return Coverage.PARTIAL;
        }
        for (BlockPos pos : shape.area) {
            if (moved.contains(pos)) {
                return Coverage.PARTIAL;
            }
        }
        return Coverage.NONE;
    }

    /**
     * Portal areas whose placeholder blocks were left behind by a move, filled in
     * {@link #afterBlocksMoved}.
     */
    private static final List<Map.Entry<ServerLevel, BlockPortalShape>> TO_FILL = new ArrayList<>();

    private static void carryPortalBlocks(
        ServerLevel level, BlockPortalShape from, BlockPortalShape to, Set<BlockPos> moved
    ) {
        // Placeholders that do not move are cleared, and the new area is filled later.
        boolean leftBehind = false;
        // Old area positions that are not moving keep no placeholder. Flags 2 and 16 send the
        // change to clients without shape updates for neighbours.
        for (BlockPos pos : from.area) {
            if (!moved.contains(pos)) {
                leftBehind = true;
                if (level.getBlockState(pos).getBlock() == PortalPlaceholderBlock.instance) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 0b10010);
                }
            }
        }
        // The new area is queued only when some of the old area stayed behind; afterBlocksMoved
        // fills it once the blocks have landed.
        if (leftBehind) {
            TO_FILL.add(Map.entry(level, to));
        }
    }

    /**
     * Fills the air in the portal areas queued by {@link #carryPortalBlocks} with placeholder blocks.
     */
    public static void afterBlocksMoved() {
        // Must run after the block move is complete. Only air is filled, so placeholders that
        // moved and any other blocks in the new area stay, and the axis comes from the moved
        // shape.
        if (TO_FILL.isEmpty()) {
            return;
        }
        List<Map.Entry<ServerLevel, BlockPortalShape>> due = new ArrayList<>(TO_FILL);
        TO_FILL.clear();
        for (Map.Entry<ServerLevel, BlockPortalShape> entry : due) {
            for (BlockPos pos : entry.getValue().area) {
                if (entry.getKey().getBlockState(pos).isAir()) {
                    entry.getKey().setBlockAndUpdate(
                        pos, PortalPlaceholderBlock.instance.defaultBlockState().setValue(PortalPlaceholderBlock.AXIS, entry.getValue().axis)
                    );
                }
            }
        }
    }

    /**
     * A portal state moved by an assembly transform, its orientation computed from the moved axes.
     */
    private static UnilateralPortalState transformState(UnilateralPortalState state, AssemblyTransform transform) {
        // The origin and the points one axis length from it are transformed, and their differences
        // are the moved axes. Example: a quarter turn about Y maps a width axis along x to one
        // along z. Sizes are kept as they were.
        Vec3 o = state.position();
        Vec3 newOrigin = transform.apply(o);
        Vec3 axisW = transform.apply(o.add(state.getAxisW())).subtract(newOrigin).normalize();
        Vec3 axisH = transform.apply(o.add(state.getAxisH())).subtract(newOrigin).normalize();
        return new UnilateralPortalState(
            state.dimension(), newOrigin, PortalManipulation.getPortalOrientationQuaternion(axisW, axisH),
            state.width(), state.height(), state.thickness()
        );
    }

    /**
     * A portal shape moved by an assembly transform. A horizontal axis turns with it.
     */
    private static BlockPortalShape transformShape(BlockPortalShape shape, AssemblyTransform transform) {
        // Every area block is moved by the transform. A Y axis is kept as it is.
        Set<BlockPos> area = shape.area.stream()
            .map(transform::apply)
            .collect(Collectors.toSet());
        Direction.Axis axis = shape.axis;
        // For an X or Z axis, the unit vector along it is transformed and the larger horizontal
        // component gives the new axis, so a quarter turn about Y turns X into Z; vertical
        // components are ignored.
        if (axis != Direction.Axis.Y) {
            Vec3 along = Vec3.atLowerCornerOf(Direction.get(Direction.AxisDirection.POSITIVE, axis).getNormal());
            Vec3 turned = transform.apply(along).subtract(transform.apply(Vec3.ZERO));
            axis = Math.abs(turned.x) > Math.abs(turned.z)
                ? Direction.Axis.X : Direction.Axis.Z;
        }
        return new BlockPortalShape(area, axis);
    }

    // ============================================================
    // Housekeeping
    // ============================================================

    /**
     * A diagnostic line for every ship-mounted portal: where its ends stand, how far
     * each is from where its ship puts it, and the strain of its link.
     */
    public static List<String> describe() {
        // One line per tracked portal that still holds a driver; entries that no longer do are
        // skipped.
        List<String> lines = new ArrayList<>();
        for (Portal holder : HOLDERS.values()) {
            if (!isHolder(holder)) {
                continue;
            }
            Vec3 origin = holder.getOriginPos();

            // The reverse portal's destination is compared with this origin, giving how far the
            // way back is from where this portal stands.
            Portal reverse = PortalExtension.get(holder).reversePortal;
            String back = reverse == null
                ? "far side not loaded"
                : String.format("far side leads back %.6f from it", reverse.getDestPos().distanceTo(origin));

            lines.add(String.format(
                "%s %s at %.4f %.4f %.4f (%s), leads to %s %s %.4f %.4f %.4f (%s), " +
                    "strain %.1f chunks",
                holder.getUUID(),
                onShip(driverOf(holder, true)),
                origin.x, origin.y, origin.z,
                fromFrame(driverOf(holder, true), origin),
                onShip(driverOf(holder, false)),
                holder.getDestDim().location(),
                holder.getDestPos().x, holder.getDestPos().y, holder.getDestPos().z,
                driverOf(holder, false) == null
                    ? back
                    : fromFrame(driverOf(holder, false), holder.getDestPos()) + ", " + back,
                IPShipPortals.linkStrain(holder)
            ) + String.format(
                ", %.4f x %.4f, scale %.4f",
                holder.getWidth(), holder.getHeight(), holder.getScale()
            ));
        }
        return lines;
    }

    /**
     * What both ends of a portal stand on, in one line.
     */
    public static String describeEnds(Portal portal) {
        // Without an animation holder, neither end is on a ship.
        Portal holder = portal.getAnimationHolder();
        if (holder == null) {
            return "not on a ship";
        }
        boolean own = isHolderSide(portal, holder);
        return "this side " + onShip(driverOf(holder, own))
            + ", the other side " + onShip(driverOf(holder, !own));
    }

    private static String onShip(@Nullable IPShipPortalDriver driver) {
        // A null driver is a fixed end.
        return driver == null ? "fixed" : "on ship " + driver.carrier;
    }

    /**
     * How far {@code origin} is from where the ship's current pose puts the driver's plot origin.
     */
    private static String fromFrame(@Nullable IPShipPortalDriver driver, Vec3 origin) {
        // Unlike loadedCarrier, this uses a ship that is still in the container even when it is
        // removed. The plot origin is put through the ship's logical pose, and the distance to the
        // actual origin is reported.
        if (driver == null) {
            return "fixed";
        }
        ServerLevel level = MiscHelper.getServer().getLevel(driver.dimension);
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        SubLevel ship = container == null ? null : container.getSubLevel(driver.carrier);
        if (ship == null) {
            return "ship not loaded";
        }
        Vector3d expected = ship.logicalPose().transformPosition(new Vector3d(
            driver.plotOrigin.x, driver.plotOrigin.y, driver.plotOrigin.z
        ));
        return String.format("%.6f from its frame", origin.distanceTo(new Vec3(expected.x, expected.y, expected.z)));
    }
}
