/*
 * Routes portal lifecycle hooks to ship-specific handling only when Sable is loaded and the block
 * in question lies in plot space; otherwise each hook gives the neutral answer: allow, unchanged
 * position, null token or false. Generation takes two calls that must pair up: beforePairDerived
 * places the portal on the ship and returns a token, and afterPairSpawned mounts the spawned pair
 * with that same token. Ship mounts are found by scanning animation drivers on a portal's
 * animation holder. Side queries choose the holder's this-side or other-side list depending on
 * whether the portal faces the holder's way. The effective mode comes from the system property
 * when it names a mode, else from the config.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.animation.PortalAnimationDriver;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.custom_portal_gen.CustomPortalGeneration;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import velretix.imm_ptl.core.portal.nether_portal.NetherPortalEntity;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Entry points through which Immersive Portals handles portals placed on ships.
 * <p>
 * Every entry point is gated: without Sable the plot-space handling stands down.
 * <p>
 * The switch is the property {@code -Dip_aeronautics.shipPortals}: {@code true}
 * mounts portals at every range, {@code false} switches the feature off,
 * {@code limited} limits the range. When absent, the config's mode applies.
 */
public final class IPShipPortals {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** System property overriding the configured mode: {@code true}, {@code false}
     * or {@code limited}. Absent keeps the config's mode. */
    public static final String ENABLE_PROPERTY = "ip_aeronautics.shipPortals";
    
    /**
     * Read once at class initialisation, so every gate below sees the same answer for the whole
     * run.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    
    private IPShipPortals() {}
    
    /**
     * Adjusts a portal once it is linked to its partner, when Sable is present
     * (see {@link IPShipPortalAnchors#rectifyWhenLinked}).
     */
    public static void rectifyWhenLinked(Portal portal) {
        if (SABLE) {
            IPShipPortalAnchors.rectifyWhenLinked(portal);
        }
    }
    
    /**
     * Whether a portal may be generated from the given position. Positions outside
     * plot space are always allowed; on a ship only intrinsic nether portals are,
     * and only while the feature is enabled and the ship accepts it.
     *
     * @return {@code true} when the generation may proceed, {@code false} when it is refused.
     */
    public static boolean mayGenerateFrom(
        ServerLevel level, BlockPos startPos, @Nullable CustomPortalGeneration generation
    ) {
        // Positions outside plot space return before the mode is read, so switching the feature
        // off never blocks ordinary portals.
        if (!SABLE || !IPSableCompatHelper.isPlotSpacePosition(startPos.getX(), startPos.getZ())) {
            return true;
        }
        
        // Holds the reason to log; null after the checks below means the ship accepts the portal.
        String refusal;
        if (!IPShipPortals.isEnabled()) {
            refusal = "portals on ships are switched off";
        }
        else if (generation == null || generation.identifier == null
            || !generation.identifier.getNamespace().equals("imm_ptl")
            || !generation.identifier.getPath().startsWith("intrinsic_")
            || !generation.identifier.getPath().endsWith("nether_portal")
        ) {
            // Reached when the generation is null, has no identifier, or its identifier is not in
            // the imm_ptl namespace with a path that both starts with intrinsic_ and ends with
            // nether_portal.
            refusal = "only nether portals can be lit on ships";
        }
        else {
            // The ship itself is consulted only after the mode and the generation type pass;
            // whyNotOnShip yields null when the ship can host the portal, otherwise a reason.
            refusal = IPShipPortalGeneration.whyNotOnShip(level, startPos);
        }
        
        if (refusal == null) {
            return true;
        }
        
        // Every refusal is logged at info level with the plot position and dimension, then
        // generation is refused.
        LOGGER.info(
            "[IPShipPortal] not generating a portal from a ship at plot {} in {}: {}",
            startPos.toShortString(), level.dimension().location(), refusal
        );
        return false;
    }
    
    /**
     * The position used for portal mapping: a position in plot space resolves to its
     * world position; every other position is returned unchanged.
     */
    public static BlockPos positionForMapping(ServerLevel level, BlockPos from) {
        // Plot-space coordinates are not world coordinates, so mapping must use the ship block's
        // place in the world.
        if (SABLE && IPSableCompatHelper.isPlotSpacePosition(from.getX(), from.getZ())) {
            return IPShipPortalGeneration.worldPositionOf(level, from);
        }
        return from;
    }
    
    /**
     * Called before a portal pair is derived for a frame. For a frame in plot space,
     * places the portal on the ship.
     *
     * @return a token to pass to {@link #afterPairSpawned}, or {@code null} when the
     * frame is not on a ship.
     */
    @Nullable
    public static Object beforePairDerived(BreakablePortalEntity portal, BlockPortalShape fromShape) {
        // The token is whatever placeOnShip returns; it must be handed unchanged to
        // afterPairSpawned once the pair exists.
        if (SABLE && IPSableCompatHelper.isPlotSpacePosition(fromShape.anchor.getX(), fromShape.anchor.getZ())) {
            return IPShipPortalGeneration.placeOnShip(portal, fromShape);
        }
        return null;
    }
    
    /**
     * Mounts a freshly spawned pair onto its ship, using the token returned by
     * {@link #beforePairDerived}.
     */
    public static void afterPairSpawned(BreakablePortalEntity portal, @Nullable Object token) {
        // A null token means the frame was not in plot space or Sable is absent, so there is
        // nothing to mount.
        if (token != null) {
            IPShipPortalGeneration.mount(portal, token);
        }
    }
    
    /**
     * Whether the portal's frame lies in plot space and its ship currently cannot
     * host it.
     */
    public static boolean isOnUnloadedShip(BreakablePortalEntity portal) {
        BlockPortalShape shape = portal.blockPortalShape;
        // A portal with no recorded shape, or anchored outside plot space, is never reported as on
        // an unloaded ship.
        if (!SABLE || shape == null
            || !IPSableCompatHelper.isPlotSpacePosition(shape.anchor.getX(), shape.anchor.getZ())
        ) {
            return false;
        }
        
        // Any non-null reason from whyNotOnShip counts, so a refused ship is treated the same as
        // an unloaded one.
        return IPShipPortalGeneration.whyNotOnShip((ServerLevel) portal.level(), shape.anchor) != null;
    }
    
    /**
     * The world-space centre of a plot block, or {@code null} when Sable is absent or
     * the block is not on an available ship.
     */
    @Nullable
    public static Vec3 worldPositionOfPlotBlock(ServerLevel level, BlockPos plotPos) {
        // The same availability check as isOnUnloadedShip gates the lookup, so a non-null result
        // means the ship could host the block when asked.
        if (!SABLE || IPShipPortalGeneration.whyNotOnShip(level, plotPos) != null) {
            return null;
        }
        return IPShipPortalGeneration.worldCentreOf(level, plotPos);
    }
    
    /**
     * The ship mount among a portal's this-side animations, if any.
     */
    @Nullable
    public static IPShipMount mountOf(Portal portal) {
        return mountIn(portal.animation.thisSideAnimations);
    }
    
    /**
     * The ship mount among a portal's other-side animations, if any.
     */
    @Nullable
    public static IPShipMount otherSideMountOf(Portal portal) {
        return mountIn(portal.animation.otherSideAnimations);
    }
    
    /**
     * How many ship mounts the portal carries across both sides.
     */
    public static int shipMountCount(Portal portal) {
        // Every IPShipMount driver is counted, including duplicates on one side; one mount on each
        // side gives 2.
        int count = 0;
        for (PortalAnimationDriver driver : portal.animation.thisSideAnimations) {
            if (driver instanceof IPShipMount) {
                count++;
            }
        }
        for (PortalAnimationDriver driver : portal.animation.otherSideAnimations) {
            if (driver instanceof IPShipMount) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Rectifies the portal's cluster when a client sync reduced its ship mounts.
     */
    public static void afterClientSync(Portal portal, int shipMountsBefore) {
        // Only a drop below the earlier count triggers rectification; a zero earlier count, an
        // equal count or a gain does nothing.
        if (shipMountsBefore > 0 && shipMountCount(portal) < shipMountsBefore) {
            portal.rectifyClusterPortals(false);
        }
    }
    
    @Nullable
    private static IPShipMount mountIn(List<PortalAnimationDriver> drivers) {
        // Returns the first mount in list order; any later mount on the same side is ignored.
        for (PortalAnimationDriver driver : drivers) {
            if (driver instanceof IPShipMount mount) {
                return mount;
            }
        }
        return null;
    }
    
    /**
     * The mount on either side of the portal's animation holder, this side first.
     */
    @Nullable
    public static IPShipMount clusterMountOf(Portal portal) {
        // Mounts are read from the animation holder, not the portal itself, so every portal
        // sharing that holder reports the same mount.
        Portal holder = portal.getAnimationHolder();
        if (holder == null) {
            return null;
        }
        IPShipMount mount = mountOf(holder);
        return mount != null ? mount : otherSideMountOf(holder);
    }
    
    /**
     * Whether the portal's cluster carries a ship mount.
     */
    public static boolean isShipMounted(Portal portal) {
        return clusterMountOf(portal) != null;
    }
    
    /**
     * The carrier of the mount on this portal's own side, if any.
     */
    @Nullable
    public static UUID ownSideCarrier(Portal portal) {
        return sideCarrier(portal, true);
    }
    
    /**
     * The carrier of the mount on this portal's far side, if any.
     */
    @Nullable
    public static UUID farSideCarrier(Portal portal) {
        return sideCarrier(portal, false);
    }
    
    @Nullable
    private static UUID sideCarrier(Portal portal, boolean own) {
        IPShipMount mount = sideMount(portal, own);
        // A side without a mount yields null rather than a carrier.
        return mount == null ? null : mount.carrier();
    }
    
    /**
     * The mount on this portal's own side, if any.
     */
    @Nullable
    public static IPShipMount ownSideMount(Portal portal) {
        return sideMount(portal, true);
    }
    
    /**
     * Both sides of a portal expressed in their carriers' plot frames, together with
     * the carriers of each side.
     */
    public record FramedSides(UnilateralPortalState own, UnilateralPortalState far,
                              @Nullable UUID ownCarrier, @Nullable UUID farCarrier) {
    }
    
    /**
     * Pairs both framed sides with their carriers; null when either side's holder reference state
     * is missing, as sideInFrame reports.
     */
    @Nullable
    public static FramedSides framedSides(Portal portal) {
        UnilateralPortalState own = sideInFrame(portal, true);
        UnilateralPortalState far = sideInFrame(portal, false);
        return own != null && far != null
            ? new FramedSides(own, far, ownSideCarrier(portal), farSideCarrier(portal))
            : null;
    }
    
    /** One side's state moved into its carrier's plot frame, the state unchanged when
     * no mount sits on that side, or {@code null} when the holder's reference state
     * for that side is missing. */
    @Nullable
    private static UnilateralPortalState sideInFrame(Portal portal, boolean own) {
        UnilateralPortalState face = own ? portal.getThisSideState() : portal.getOtherSideState();
        Portal holder = portal.getAnimationHolder();
        // Without a holder or a mount on the requested side, the state is returned as it is.
        if (holder == null || sideMount(portal, own) == null) {
            return face;
        }
        // A portal facing the holder's way reads the holder's this side for its own side and other
        // side for its far side; a portal facing away reads them the other way round.
        boolean holderSide = isOnHolderSide(portal, holder) == own;
        UnilateralPortalState plot = holderSide
            ? holder.animation.thisSideReferenceState
            : holder.animation.otherSideReferenceState;
        // The reference state for that side can be absent, and then no plot frame can be computed.
        if (plot == null) {
            return null;
        }
        UnilateralPortalState world = holderSide ? holder.getThisSideState() : holder.getOtherSideState();
        // toPlot is the conjugate of world times conjugated plot, which for unit quaternions
        // equals plot times the inverse of world: it turns the holder's current orientation into
        // its reference one. When world equals plot it is the identity and the face comes back
        // unchanged.
        DQuaternion toPlot = world.orientation()
            .hamiltonProduct(plot.orientation().getConjugated()).getConjugated();
        // The face is taken relative to the holder's current position, rotated by toPlot and
        // re-anchored at the reference position; its orientation is pre-rotated the same way.
        return new UnilateralPortalState.Builder().from(face)
            .position(toPlot.rotate(face.position().subtract(world.position())).add(plot.position()))
            .orientation(toPlot.hamiltonProduct(face.orientation()))
            .build();
    }
    
    /** Whether either side's carrier is scaled. */
    public static boolean hasScaledCarrier(Portal portal) {
        return isScaled(sideMount(portal, true)) || isScaled(sideMount(portal, false));
    }
    
    /** The scale of the side's carrier, 1 when none rides there. */
    public static double sideScale(Portal portal, boolean own) {
        return sideMount(portal, own) instanceof IPShipPortalDriver driver ? driver.scale() : 1.0;
    }
    
    private static boolean isScaled(@Nullable IPShipMount mount) {
        // Scales within 1.0e-4 of 1 count as unscaled, so rounding drift is ignored; mounts that
        // are not IPShipPortalDriver never count as scaled.
        return mount instanceof IPShipPortalDriver driver && Math.abs(driver.scale() - 1.0) > 1.0e-4;
    }
    
    /**
     * The mount on the requested side of this portal, read from its animation holder,
     * or {@code null} when there is none.
     */
    @Nullable
    private static IPShipMount sideMount(Portal portal, boolean own) {
        Portal holder = portal.getAnimationHolder();
        if (holder == null) {
            return null;
        }
        // The portal's side is converted to the holder's side before choosing which of the
        // holder's lists to search.
        return isOnHolderSide(portal, holder) == own ? mountOf(holder) : otherSideMountOf(holder);
    }
    
    /**
     * Whether a portal faces the same way as the holder: the holder itself or one of
     * the two related by flipping.
     */
    static boolean isOnHolderSide(Portal portal, Portal holder) {
        // A flip may be recorded on either portal's extension, so both directions are checked; any
        // other portal counts as facing away from the holder.
        return portal == holder
            || PortalExtension.get(holder).flippedPortal == portal
            || PortalExtension.get(portal).flippedPortal == holder;
    }
    
    /**
     * Both the limited and the unlimited mode count as enabled; only off disables.
     */
    public static boolean isEnabled() {
        return mode() != IPGlobal.ShipPortalMode.off;
    }
    
    /** The effective mode: the property overrides the config. */
    public static IPGlobal.ShipPortalMode mode() {
        IPGlobal.ShipPortalMode forced = propertyOverride();
        // The property wins whenever it names a mode; otherwise the config value is read on each
        // call.
        return forced != null ? forced : IPConfig.getConfig().shipPortalMode;
    }
    
    /** The property's value, or {@code null} when it is absent or not one of the three
     * modes' words. */
    @Nullable
    public static IPGlobal.ShipPortalMode propertyOverride() {
        // Matching ignores case, so TRUE or Limited also work; any other text falls back to the
        // config.
        String value = System.getProperty(ENABLE_PROPERTY);
        if ("true".equalsIgnoreCase(value)) {
            return IPGlobal.ShipPortalMode.unlimited;
        }
        if ("false".equalsIgnoreCase(value)) {
            return IPGlobal.ShipPortalMode.off;
        }
        if ("limited".equalsIgnoreCase(value)) {
            return IPGlobal.ShipPortalMode.limited;
        }
        return null;
    }
    
    /**
     * Persists a mode change in the config; does nothing when the mode is unchanged.
     */
    public static void setMode(IPGlobal.ShipPortalMode mode) {
        IPConfig config = IPConfig.getConfig();
        // Skipping an unchanged mode avoids rewriting the config file.
        if (config.shipPortalMode == mode) {
            return;
        }
        config.shipPortalMode = mode;
        config.saveConfigFile();
        // The note about the property matters because, while it is set, the mode just saved has no
        // effect.
        LOGGER.info(
            "[IPShipPortal] ship-mounted portals switched to {} in the config{}", mode,
            propertyOverride() != null ? " (overridden by -D" + ENABLE_PROPERTY + ")" : ""
        );
    }
    
    /** Persists the range, if it changed (the same no-op rule as {@link #setMode}). */
    public static void setRange(int range) {
        IPConfig config = IPConfig.getConfig();
        // The range is stored in chunks, the same unit linkStrain returns.
        if (config.shipPortalRangeChunks != range) {
            config.shipPortalRangeChunks = range;
            config.saveConfigFile();
        }
    }
    
    /**
     * The horizontal distance between the portal's origin and destination, each
     * scaled by its dimension's coordinate scale, in chunks.
     */
    public static double linkStrain(Portal portal) {
        Vec3 origin = portal.getOriginPos(), dest = portal.getDestPos();
        double originDim = portal.level().dimensionType().coordinateScale();
        double destDim = portal.getDestWorld().dimensionType().coordinateScale();
        // Height is ignored. Example: origin x=800, z=0 in a dimension with scale 8 and
        // destination x=100, z=0 with scale 1 give hypot(6400 - 100, 0) / 16 = 393.75 chunks.
        return Math.hypot(origin.x * originDim - dest.x * destDim, origin.z * originDim - dest.z * destDim) / 16.0;
    }
    
    /**
     * @return Whether the portal's range limit is in effect: only nether portals in
     * the limited mode.
     */
    public static boolean hasRangeLimit(Portal portal) {
        // Other portal types never have a range limit, even in limited mode.
        return portal instanceof NetherPortalEntity && IPShipPortals.mode() == IPGlobal.ShipPortalMode.limited;
    }
}
