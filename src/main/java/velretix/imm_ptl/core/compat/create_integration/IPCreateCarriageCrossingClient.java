/*
 * Decides, on the client, how each per-world copy of a Create train carriage that straddles a
 * portal is drawn. Each time a copy is aligned with its carriage, onAligned records the crossing
 * that cuts it and whether it also draws its far half through the portal. follow places copies
 * that have no wheels in their own world, using a copy that crosses into that world. The Flywheel
 * path gets a clip plane per embedding from flywheelPlane, finding the owner through EMBEDDINGS,
 * which registerEmbedding fills. The vanilla path filters block entities through
 * withoutBeyondPlane and drawsVanillaPart. drawFarHalves redraws the recorded far halves, grouped
 * by portal, with flipped planes. All state lives in static weak maps shared by every call.
 * onStructureBuilt must store the rendered key whenever a model is built, because
 * rebuildIfOutdated and isOutdated compare against it.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * Client side of a carriage crossing a portal: decides which copy draws which
 * part of the carriage, and supplies the clip planes for the Flywheel backend
 * and for the far half drawn through the portal.
 */
public final class IPCreateCarriageCrossingClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Offset in blocks added to a plane's w term while drawing through a portal. Vertices where
     * n·p + w is negative are clipped (compare REJECT), so this lets the kept side reach 0.01 past
     * the cut, and the two sides overlap by that much.
     */
    static final double SEAM = 0.01;

    // A plane that clips every vertex away.
    private static final float[] REJECT = {0f, 0f, 0f, -1f};

    /**
     * The copy whose bogeys are being drawn right now, so the bogey angle can
     * be chosen for that copy's world.
     */
    private static final ThreadLocal<CarriageContraptionEntity> BOGEY_COPY =
        new ThreadLocal<>();

    /** Flywheel environment embeddings, by the carriage copy they belong to. */
    private static final Map<VisualEmbedding, WeakReference<CarriageContraptionEntity>> EMBEDDINGS
        = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Copies whose far half is drawn through the portal, with the crossing it
     * is clipped by. {@link IPFlywheelFarHalf} draws each of these clipped to
     * the far side of the portal.
     */
    private static final Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> FAR_HALVES =
        new WeakHashMap<>();

    /** Copies that have no wheels in their own world and are placed from another copy. */
    private static final Map<CarriageContraptionEntity, Boolean> FOLLOWING = new WeakHashMap<>();

    /** Copies already reported as not being the one Create updates. */
    private static final Map<CarriageContraptionEntity, Boolean> STALE_LOGGED = new WeakHashMap<>();

    /** Copies already reported as drawn with an outdated model. */
    private static final Map<CarriageContraptionEntity, Long> OUTDATED_LOGGED = new WeakHashMap<>();

    /** Copies already reported as reaching into Create's vanilla drawing. */
    private static final Map<CarriageContraptionEntity, Boolean> VANILLA_LOGGED = new WeakHashMap<>();

    /** Copies already reported as cut by Create though no crossing was found. */
    private static final Map<CarriageContraptionEntity, Long> CUT_LOGGED = new WeakHashMap<>();

    /** For how many calls each copy has been aligned with its carriage, capped at 1000. */
    private static final Map<CarriageContraptionEntity, Integer> ALIGNED_TICKS = new WeakHashMap<>();

    /**
     * Smallest absolute dot product between the carriage axis and a portal's
     * normal for the carriage to count as reaching through that portal.
     */
    private static final double MIN_AXIS_DOT = 0.3;

    /**
     * Static and never reset, so the crossing message in onAligned is logged once per run, for the
     * first copy that has a crossing.
     */
    private static boolean logged;

    private IPCreateCarriageCrossingClient() {
    }

    /** Called while the entity is aligned with its carriage. */
    public static void onAligned(CarriageContraptionEntity entity, @Nullable IPCreateCarriageCrossing.Crossing crossing) {
        // Contraptions that don't implement IPCarriageCrossingHolder carry no crossing state and
        // are left untouched.
        if (entity.getContraption() instanceof IPCarriageCrossingHolder holder) {
            // live is true only when the carriage has a point in this copy's own world, that is,
            // when the copy has wheels there.
            boolean live = entity.getCarriage() != null
                && IPCreateCarriageCrossing.hasPointIn(entity.getCarriage(), IPCreateTrainSides.keyOf(entity));
            // A copy without wheels here loses its far half and its alignment count, and its
            // crossing is left as follow set it. With STOCK set, this early exit is skipped.
            if (!live && !IPCreateCarriageCrossing.STOCK) {
                FAR_HALVES.remove(entity);
                ALIGNED_TICKS.remove(entity);
                return;
            }
            // The caller gave no split crossing, so fall back to a portal the box merely reaches
            // through; that yields a crossing with farHalf true.
            if (crossing == null && !IPCreateCarriageCrossing.STOCK) {
                crossing = reachingThrough(entity);
            }
            // Starts at 1, grows by one per call and saturates at 1000 (999 → 1000, then min(1001,
            // 1000) = 1000). otherCopyReady treats a copy as ready from its second aligned call
            // on.
            ALIGNED_TICKS.merge(entity, 1, (a, b) -> Math.min(a + b, 1000));
            // A split crossing also gets a far half while the copy on the other side is not ready
            // yet. Until that copy takes over, this copy still draws the part beyond the plane.
            if (crossing != null && live && (crossing.farHalf() || !otherCopyReady(entity, crossing))) {
                // This copy also draws the part beyond the plane, through the portal.
                FAR_HALVES.put(entity, crossing);
            }
            else {
                // Every other case drops the far-half entry, which also stops isCoveredByFarHalf
                // from hiding the copy in the other world.
                FAR_HALVES.remove(entity);
            }
            // Set before refreshRendered, because renderedKey reads the holder's crossing to
            // decide whether the model is cut.
            holder.ip_setCrossing(crossing);
            refreshRendered(entity);

            if (crossing == null && entity.getContraption() instanceof CarriageContraption cc
                && !cc.notInPortal() && !IPCreateCarriageCrossing.STOCK) {
                // Packs min into the high 32 bits and max into the low 32 bits. The mask stops a
                // negative max from sign-extending over min; for example, min 2 and max -1 give
                // 0x2FFFFFFFF.
                long key = ((long) cc.portalCutoffMin << 32) ^ (cc.portalCutoffMax & 0xffffffffL);
                Long previous = CUT_LOGGED.put(entity, key);
                // Logs again only when this copy's cut changes, not on every call.
                if (previous == null || previous != key) {
                    LOGGER.debug("[IPTrainCrossing] carriage {} in {} has Create's cut {}..{} but no crossing (drawn whole): {}",
                        entity.getId(),
                        entity.level().dimension().location(),
                        cc.portalCutoffMin,
                        cc.portalCutoffMax,
                        describe(entity)
                    );
                }
            }

            if (!logged && crossing != null) {
                logged = true;
                LOGGER.debug(
                    "[IPTrainCrossing] carriage {} crossing a portal in {}: drawn whole, cut at the portal plane",
                    entity.getId(),
                    entity.level().dimension().location()
                );
            }
        }
    }

    /**
     * Updates Create's rendered cutoff and rebuilds the model if it no longer
     * matches what should be shown.
     */
    public static void refreshRendered(CarriageContraptionEntity entity) {
        // Create's cutoff is recomputed first, so the key comparison in rebuildIfOutdated sees the
        // new state.
        entity.updateRenderedPortalCutoff();
        rebuildIfOutdated(entity);
    }

    /**
     * Invalidates the client structure of a carriage whose model was built
     * for a different rendered key than the current one.
     */
    public static void rebuildIfOutdated(AbstractContraptionEntity entity) {
        if (IPCreateCarriageCrossing.STOCK) return;
        if (!(entity.getContraption() instanceof CarriageContraption cc)) return;
        if (!(cc instanceof IPCarriageCrossingHolder holder)) return;

        // A mismatch invalidates both the structure and its children. onStructureBuilt stores the
        // new key when they are built again, which ends the mismatch.
        if (renderedKey(cc) != holder.ip_getRenderedKey()) {
            cc.invalidateClientContraptionStructure();
            cc.invalidateClientContraptionChildren();
        }
    }

    /**
     * Whether the copy's model was built for another rendered key; if so, the
     * structure is invalidated so it gets rebuilt, and the copy is not drawn
     * meanwhile.
     */
    private static boolean isOutdated(CarriageContraptionEntity entity, boolean farHalf) {
        if (IPCreateCarriageCrossing.STOCK) return false;
        if (!(entity.getContraption() instanceof CarriageContraption cc)) return false;
        if (!(cc instanceof IPCarriageCrossingHolder holder)) return false;
        // Long.MAX_VALUE: no model built yet
        if (holder.ip_getRenderedKey() == Long.MAX_VALUE) return false;

        // Recomputed from the current crossing and Create's cut, then compared with the key the
        // model was built for.
        long key = renderedKey(cc);
        if (key == holder.ip_getRenderedKey()) return false;

        // Same invalidation as rebuildIfOutdated, so the outdated model gets replaced while
        // callers skip drawing it.
        cc.invalidateClientContraptionStructure();
        cc.invalidateClientContraptionChildren();

        // Only the first outdated report per copy is logged; later calls just overwrite the stored
        // key.
        Long previous = OUTDATED_LOGGED.put(entity, key);
        if (previous == null) {
            LOGGER.debug("[IPTrainCrossing] carriage {} in {}: model built for {} but should show {}, not drawn until rebuilt ({}): {}",
                entity.getId(),
                entity.level().dimension().location(),
                keyText(holder.ip_getRenderedKey()),
                keyText(key),
                farHalf ? "far half" : PortalRendering.isRendering() ? "portal view" : "direct view",
                describe(entity)
            );
        }
        // True makes flywheelPlane return REJECT and makes the far-half selection in drawFarHalves
        // give no plane for this copy.
        return true;
    }

    private static String keyText(long key) {
        // Inverts renderedKey's packing: shifting right by 32 recovers min, and the int cast keeps
        // the low half as max. So 0x2FFFFFFFF reads as Create's cut 2..-1.
        return key == Long.MIN_VALUE ? "the whole carriage" : "Create's cut " + (int) (key >> 32) + ".." + (int) key;
    }

    /**
     * Whether Create's vanilla structure drawing is skipped for this entity,
     * which is the case for every carriage while a Flywheel backend is on.
     */
    public static boolean skipsVanillaStructure(@Nullable Entity entity, String what) {
        if (!(entity instanceof CarriageContraptionEntity carriageEntity)) {
            return false;
        }
        // With STOCK set or no Flywheel backend running, Create's vanilla path draws carriages as
        // usual.
        if (IPCreateCarriageCrossing.STOCK || !BackendManager.isBackendOn()) {
            return false;
        }

        // put returns null only the first time, so each copy is reported once; the skip itself
        // happens on every call.
        if (VANILLA_LOGGED.put(carriageEntity, Boolean.TRUE) == null) {
            Minecraft client = Minecraft.getInstance();
            LOGGER.debug("[IPTrainCrossing] carriage {} of {} reached Create's vanilla {} drawing while drawing {} ({}); skipped: {}",
                carriageEntity.getId(),
                carriageEntity.level().dimension().location(),
                what,
                client.level != null ? client.level.dimension().location() : null,
                PortalRendering.isRendering() ? "portal view" : "direct view",
                describe(carriageEntity)
            );
        }
        return true;
    }

    /** Checks the models of all registered carriage copies before a frame is drawn. */
    public static void onFrameStart() {
        // With nothing registered, the loop is skipped without taking the lock or copying.
        if (EMBEDDINGS.isEmpty()) {
            return;
        }
        // Iterates a snapshot of the owners, so registrations made during the loop don't disturb
        // it.
        for (var ref : embeddingOwners()) {
            CarriageContraptionEntity entity = ref.get();
            // Copies that were collected or removed are skipped.
            if (entity != null && !entity.isRemoved()) {
                rebuildIfOutdated(entity);
            }
        }
    }

    /** Remembers which rendered key the freshly built structure was built for. */
    public static void onStructureBuilt(@Nullable Contraption contraption) {
        if (contraption instanceof CarriageContraption cc
            && cc instanceof IPCarriageCrossingHolder holder) {
            holder.ip_setRenderedKey(renderedKey(cc));
        }
    }

    /**
     * Create's cut packed into a long, or {@link Long#MIN_VALUE} when the
     * carriage is built whole.
     */
    private static long renderedKey(CarriageContraption contraption) {
        // The model counts as cut only when STOCK is set, the contraption carries no crossing, and
        // Create says it is in a portal. With STOCK clear the key is always Long.MIN_VALUE, so the
        // built model is the whole carriage and the cut is left to the clip planes and the
        // vanilla-pass filter.
        boolean cut = IPCreateCarriageCrossing.STOCK
            && (!(contraption instanceof IPCarriageCrossingHolder holder) || holder.ip_getCrossing() == null)
            && !contraption.notInPortal();
        return cut
            ? ((long) contraption.portalCutoffMin << 32) ^ (contraption.portalCutoffMax & 0xffffffffL)
            : Long.MIN_VALUE;
    }

    public static void beginBogey(@Nullable Entity entity) {
        // A non-carriage entity stores null, which makes bogeyAngle fall back to Create's angle.
        BOGEY_COPY.set(entity instanceof CarriageContraptionEntity copy ? copy : null);
    }

    public static void endBogey() {
        // Must follow every beginBogey on the same thread; otherwise a later bogey drawn on this
        // thread would still be matched to this copy.
        BOGEY_COPY.remove();
    }

    /**
     * The angle for a bogey of the copy currently being drawn: Create's angle
     * when the bogey is on the copy's own side, otherwise the angle along the
     * copy.
     */
    public static float bogeyAngle(CarriageBogey bogey, float createAngle, float alongCopy) {
        CarriageContraptionEntity copy = BOGEY_COPY.get();
        Carriage carriage = copy == null ? null : copy.getCarriage();
        // Create's angle is used when there is no copy or carriage, when STOCK is set, on a
        // derailed train, or when the carriage has records in fewer than two worlds.
        if (carriage == null || IPCreateCarriageCrossing.STOCK || carriage.train.derailed
            || ((IPCarriageAccessor) carriage).ip_getEntities().size() < 2) {
            return createAngle;
        }
        // A bogey whose side is unknown (null) counts as not on this copy's side and takes the
        // angle along the copy.
        ResourceKey<Level> side = IPCreateTrainSides.bogeySide(bogey, bogey.getDimension());
        return side != null && side.equals(IPCreateTrainSides.keyOf(copy)) ? createAngle : alongCopy;
    }

    /** The crossing a contraption entity is currently cut by, if any. */
    @Nullable
    public static IPCreateCarriageCrossing.Crossing crossingOf(@Nullable Entity entity) {
        if (entity instanceof AbstractContraptionEntity contraption
            && contraption.getContraption() instanceof IPCarriageCrossingHolder holder) {
            return holder.ip_getCrossing();
        }
        return null;
    }

    static Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> farHalves() {
        // Returns the shared map itself, not a copy, so callers see and change the live state.
        return FAR_HALVES;
    }

    // region Flywheel

    /** Records the carriage a Flywheel environment embedding belongs to. */
    public static void registerEmbedding(@Nullable VisualEmbedding embedding, @Nullable Entity entity) {
        // Only environment embeddings of carriage entities are recorded. The entity is held by a
        // weak reference and the map's keys are weak too, so this registry keeps neither alive.
        if (embedding != null && IPFlywheelEmbeddings.isEnvironment(embedding)
            && entity instanceof CarriageContraptionEntity carriage) {
            EMBEDDINGS.put(embedding, new WeakReference<>(carriage));
        }
    }

    /**
     * The clip plane of the carriage this embedding belongs to, relative to
     * the render origin, or null when it is not clipped.
     */
    @SuppressWarnings("UnstableApiUsage")
    static float @Nullable [] flywheelPlane(VisualEmbedding environment, VisualEmbedding root, Vec3i renderOrigin) {
        if (EMBEDDINGS.isEmpty()) {
            return null;
        }

        // The environment embedding is tried first, then its root, so an embedding that was not
        // registered itself can still be matched through its root.
        WeakReference<CarriageContraptionEntity> ref = EMBEDDINGS.get(environment);
        if (ref == null) {
            ref = EMBEDDINGS.get(root);
        }

        CarriageContraptionEntity entity = ref != null ? ref.get() : null;
        // A null entity reaches the helper too; crossingOf(null) yields null, so that embedding is
        // left unclipped.
        float[] plane = flywheelPlane(entity, renderOrigin);
        IPCreateCrossingTrace.plane(entity, plane);
        return plane;
    }

    private static float @Nullable [] flywheelPlane(@Nullable CarriageContraptionEntity entity, Vec3i renderOrigin) {
        // Hidden copies and copies with an outdated model draw nothing.
        if (entity != null && (isHidden(entity) || isOutdated(entity, false))) {
            return REJECT;
        }
        // With no crossing, the copy is drawn unclipped.
        IPCreateCarriageCrossing.Crossing crossing = crossingOf(entity);
        if (crossing == null) {
            return null;
        }

        // If the portal's own clip plane coincides with this cut but faces the other way, no
        // vertex could survive both, so everything is rejected up front.
        if (facesPortalClipAway(
            IPCreateTrainShipsClient.renderPoint(entity, crossing.keepPoint()),
            IPCreateTrainShipsClient.renderDirection(entity, crossing.keepNormal())
        )) {
            return REJECT;
        }

        // Keeps the near side; pushed out by SEAM while drawing inside a portal.
        Vec3 n = IPCreateTrainShipsClient.renderDirection(entity, crossing.keepNormal());
        Vec3 rel = IPCreateTrainShipsClient.renderPoint(entity, crossing.keepPoint())
            .subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        // The plane is (n, w) with w = -n·rel, so n·p + w is how far a vertex p lies past the kept
        // point along n. Example: n = (1,0,0) and a keep point 5 blocks east of the origin give w
        // = -5. A vertex at x = 6 gives +1 and is kept; one at x = 4 gives -1 and is clipped.
        // Inside a portal w = -4.99, so x = 4.995 still stays.
        double w = -n.dot(rel) + (PortalRendering.isRendering() ? SEAM : 0);

        return new float[]{(float) n.x, (float) n.y, (float) n.z, (float) w};
    }

    private static List<WeakReference<CarriageContraptionEntity>> embeddingOwners() {
        // Iterating a view of a Collections.synchronizedMap requires holding the map's lock.
        // Copying under the lock lets callers iterate without it.
        synchronized (EMBEDDINGS) {
            return List.copyOf(EMBEDDINGS.values());
        }
    }

    static List<CarriageContraptionEntity> knownCopies() {
        // An identity set removes duplicates when several embeddings belong to the same copy.
        Set<CarriageContraptionEntity> result = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var ref : embeddingOwners()) {
            CarriageContraptionEntity entity = ref.get();
            if (entity != null) {
                result.add(entity);
            }
        }
        return List.copyOf(result);
    }

    static String traceState(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        StringBuilder builder = new StringBuilder();

        // "?" means the copy has no carriage, so its wheels cannot be checked.
        builder.append("wheels ").append(carriage == null ? "?" :
                IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)) ? "Y" : "N")
            .append(" aligned ").append(ALIGNED_TICKS.getOrDefault(entity, 0))
            .append(" valid ").append(entity.validForRender ? "Y" : "N")
            .append(" firstPos ").append(entity.firstPositionUpdate ? "Y" : "N")
            .append(FOLLOWING.containsKey(entity) ? " following" : "")
            .append(isStaleCopy(entity) ? " STALE" : "");

        if (carriage != null) {
            Carriage.DimensionalCarriageEntity dce = IPCreateTrainSides.existingRecordOf(carriage, entity);
            builder.append(" key ").append(IPCreateTrainSides.keyOf(entity).location().getPath())
                .append(" init ").append(dce == null ? "no record" : dce.pointsInitialised ? "Y" : "N");
        }

        IPCreateCarriageCrossing.Crossing farHalf = FAR_HALVES.get(entity);
        if (farHalf != null) {
            builder.append(" drawsFarHalfInto ").append(farHalf.otherKey().location().getPath());
        }

        // The reason repeats isHidden's checks in the same order, so the first check that applies
        // is the one named.
        if (!IPCreateCarriageCrossing.STOCK && isHidden(entity)) {
            builder.append(" HIDDEN(")
                .append(carriage == null ? "no carriage" :
                        !entity.validForRender ? "not valid" :
                        !IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)) ? "no wheels" :
                        isStaleCopy(entity) ? "stale" : "covered by far half")
                .append(')');
        }

        IPCreateCarriageCrossing.Crossing crossing = crossingOf(entity);
        if (crossing != null) {
            // depth is -(position - keepPoint)·keepNormal. With keepNormal (1,0,0) and keepPoint
            // at x = 10, a copy at x = 8 shows 2.000.
            builder.append(" crossing ").append(crossing.farHalf() ? "reaching" : "split")
                .append(" portal ").append(crossing.portal().getId())
                .append(String.format(" depth %.3f", -entity.position().subtract(crossing.keepPoint()).dot(crossing.keepNormal())));
        }
        return builder.toString();
    }

    // endregion
    // region vanilla pass

    /**
     * The block entities to render, without those this copy should not draw.
     * The given set is left untouched; a changed set is written into
     * {@code scratch}.
     */
    public static BitSet withoutBeyondPlane(
        BitSet shouldRender,
        List<BlockEntity> blockEntities,
        @Nullable AbstractContraptionEntity entity,
        BitSet scratch
    ) {
        // Elevators, meaning non-carriage contraptions for which IPElevatorPortals.keep is
        // non-null, are filtered too, through drawsVanillaPart.
        boolean elevator = entity != null
            && !(entity instanceof CarriageContraptionEntity)
            && IPElevatorPortals.keep(entity) != null;
        if ((entity instanceof CarriageContraptionEntity) || elevator) {
            // Nothing is removed when the set is empty, when STOCK is set, or while a far half is
            // being drawn, which shows every part.
            if (!shouldRender.isEmpty() && !IPCreateCarriageCrossing.STOCK
                && !IPCreateCarriageVanillaDraw.isDrawingFarHalf()) {
                // Copy on write: result stays the caller's set until the first bit must be
                // cleared, then becomes scratch holding all set bits. The input is never changed,
                // and nothing is copied when every part stays.
                BitSet result = shouldRender;
                // The loop stops at bits at or past the end of the list, and those bits stay as
                // they were. For example, {0, 2, 5} with 4 block entities checks 0 and 2 and keeps
                // 5.
                for (int i = shouldRender.nextSetBit(0); i >= 0 && i < blockEntities.size();
                     i = shouldRender.nextSetBit(i + 1)) {
                    if (!drawsVanillaPart(entity, blockEntities.get(i).getBlockPos())) {
                        if (result == shouldRender) {
                            scratch.clear();
                            scratch.or(shouldRender);
                            result = scratch;
                        }
                        result.clear(i);
                    }
                }
                return result;
            }
        }
        return shouldRender;
    }

    // endregion
    // region crossing detection

    /**
     * The nearest portal the carriage's box reaches through along its axis,
     * as a crossing whose {@code farHalf} is {@code true}, or null.
     */
    @Nullable
    private static IPCreateCarriageCrossing.Crossing reachingThrough(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        // A copy with no wheels in its world is never reported as reaching through.
        if (carriage == null || !IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity))) {
            return null;
        }
        Carriage.DimensionalCarriageEntity dce = IPCreateTrainSides.existingRecordOf(carriage, entity);
        Vec3 front = dce.rotationAnchors.getFirst();
        Vec3 back = dce.rotationAnchors.getSecond();
        // Anchors closer than 0.001 blocks (squared distance 1e-6) give no axis that can be
        // normalized.
        if (front == null || back == null || !IPCreateCarriageCrossing.isFinite(front)
            || !IPCreateCarriageCrossing.isFinite(back) || front.distanceToSqr(back) < 1.0e-6) {
            return null;
        }

        // Midpoint of the anchors and the unit axis from back to front.
        Vec3 pos = front.add(back).scale(0.5);
        Vec3 along = front.subtract(back).normalize();
        AABB box = entity.getBoundingBox();
        // With a frame at the midpoint, the lookup uses world coordinates and a cube around the
        // converted point, grown by the box's size plus half a block. Without a frame, the
        // carriage box itself is grown by half a block.
        IPPortalFrame bend = IPCreateTrainPortal.frameAt(entity.level(), pos);
        Vec3 ref = bend == null ? pos : bend.toWorld(pos);
        // Candidates are only teleportable, non-mirror portals that trains may cross at this
        // scale, and, when there is a frame, only those on the frame's own side.
        List<Portal> candidates = IPPortalLookup.touching(
            entity.level(),
            bend == null ? box.inflate(0.5) : new AABB(ref, ref).inflate(box.getSize() + 0.5),
            p -> !(p instanceof Mirror) && p.getTeleportable()
                && IPCreatePortalTracks.trainsCross(p, bend == null ? 1.0 : bend.scale())
                && (bend == null || IPPortalFaces.onOwnSide(p, bend))
        );

        // Keeps the candidate whose plane is nearest to the midpoint.
        IPCreateTrainPortal best = null;
        Vec3 bestHit = null;
        double bestDist = Double.MAX_VALUE;
        for (Portal portal : candidates) {
            IPCreateTrainPortal via = IPCreateTrainPortal.of(portal, bend);
            if (via == null) {
                continue;
            }
            Vec3 n = via.normal();
            double nDotA = along.dot(n);
            // Skips axes too close to parallel with the plane: |cos| below 0.3 means about 72.5°
            // or more off the normal. This also keeps the division below away from tiny divisors.
            if (Math.abs(nDotA) < MIN_AXIS_DOT) {
                continue;
            }
            // Where the carriage axis meets the portal plane.
            double distPlane = via.distanceToPlane(pos);
            // Steps back along the axis by distPlane / nDotA; for example, 2 blocks from the plane
            // with nDotA 0.5 gives a step of 4 blocks.
            Vec3 hit = pos.subtract(along.scale(distPlane / nDotA));
            // The axis must meet the plane within half a block of the opening, not just somewhere
            // on the plane's infinite extension.
            if (via.distanceToOpening(hit) > 0.5) {
                continue;
            }
            // The side of the plane the midpoint lies on; a midpoint exactly on the plane counts
            // as positive.
            double sign = Math.signum(distPlane) == 0 ? 1 : Math.signum(distPlane);
            // Requires part of the box to lie on the other side of the plane from the midpoint.
            if (!reachesPast(box, via.origin(), n.scale(sign))) {
                continue;
            }
            if (Math.abs(distPlane) < bestDist) {
                best = via;
                bestHit = hit;
                bestDist = Math.abs(distPlane);
            }
        }
        if (best == null) {
            return null;
        }
        // Same sign rule as above, so the keep normal points toward the midpoint's side and the
        // near part is kept.
        double sign = best.distanceToPlane(pos) < 0 ? -1 : 1;
        return new IPCreateCarriageCrossing.Crossing(
            best, best.origin(), best.normal().scale(sign), true, otherKeyThrough(best, bestHit)
        );
    }

    /**
     * The side key on the far side of {@code via}: the portal's destination,
     * or for a portal within one dimension, the face key near the point
     * carried through it.
     */
    private static ResourceKey<Level> otherKeyThrough(IPCreateTrainPortal via, Vec3 hit) {
        Portal portal = via.portal();
        // A portal into another dimension names that dimension directly.
        if (!portal.getDestDim().equals(portal.level().dimension())) {
            return portal.getDestDim();
        }
        // Within one dimension, the face key found within 3 of the point carried through the
        // portal is used, with the destination dimension as fallback.
        ResourceKey<Level> key = IPCreateTrainSides.faceKeyNear(portal.getDestDim(), via.through(hit), 3);
        return key != null ? key : portal.getDestDim();
    }

    /** Whether any corner of the box lies behind the plane through {@code origin} facing {@code outward}. */
    private static boolean reachesPast(AABB box, Vec3 origin, Vec3 outward) {
        // The three low bits of i pick min or max per axis, which covers all eight corners; i = 5
        // (binary 101) gives maxX, minY, maxZ.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            );
            // The test is strictly below zero, so a corner exactly on the plane does not count as
            // reaching past.
            if (corner.subtract(origin).dot(outward) < 0) {
                return true;
            }
        }
        return false;
    }

    // endregion
    // region placement

    /**
     * Whether the copy is not drawn: it has no carriage, is not valid for
     * render, has no wheels in its world, is stale, or is covered by another
     * copy's far half.
     */
    static boolean isHidden(CarriageContraptionEntity entity) {
        if (IPCreateCarriageCrossing.STOCK) {
            return false;
        }
        Carriage carriage = entity.getCarriage();
        // A copy detached from its carriage or not valid for render is hidden.
        if (carriage == null || !entity.validForRender) {
            return true;
        }
        if (!IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity))) {
            return true;
        }
        return isStaleCopy(entity) || isCoveredByFarHalf(entity);
    }

    /** Whether another copy of the same carriage draws its far half into this copy's world. */
    private static boolean isCoveredByFarHalf(CarriageContraptionEntity entity) {
        if (FAR_HALVES.isEmpty() || entity.getCarriage() == null) {
            return false;
        }
        ResourceKey<Level> own = IPCreateTrainSides.keyOf(entity);
        for (var e : FAR_HALVES.entrySet()) {
            CarriageContraptionEntity other = e.getKey();
            // Only other, still-present copies of the very same Carriage object count.
            if (other == entity || other.isRemoved() || other.getCarriage() != entity.getCarriage()) {
                continue;
            }
            // That copy's far half is drawn into this copy's world, so this copy is hidden.
            if (e.getValue().otherKey().equals(own)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a copy that has no wheels in its own world from a copy that does
     * and crosses into this one. Returns whether it was placed.
     */
    public static boolean follow(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (IPCreateCarriageCrossing.STOCK || carriage == null) {
            return false;
        }
        ResourceKey<Level> own = IPCreateTrainSides.keyOf(entity);
        // Cleared up front, so the flag stays set only while a placement below succeeds.
        FOLLOWING.remove(entity);
        // A copy with wheels here is placed by Create itself and is not followed.
        if (IPCreateCarriageCrossing.hasPointIn(carriage, own)) {
            return false;
        }

        // Searches the carriage's other worlds for a copy that has wheels there and a crossing
        // leading into this copy's world.
        for (var e : ((IPCarriageAccessor) carriage).ip_getEntities().entrySet()) {
            Carriage.DimensionalCarriageEntity other = e.getValue();
            if (e.getKey().equals(own) || other == null || !IPCreateCarriageCrossing.hasPointIn(carriage, e.getKey())) {
                continue;
            }
            CarriageContraptionEntity otherEntity = other.entity.get();
            IPCreateCarriageCrossing.Crossing otherCrossing = crossingOf(otherEntity);
            Vec3 pos = other.positionAnchor;
            Vec3 front = other.rotationAnchors.getFirst();
            Vec3 back = other.rotationAnchors.getSecond();
            // Skips copies that are gone, that have no crossing or one into a different world, or
            // whose anchors are missing or not finite.
            if (otherEntity == null || otherEntity.isRemoved() || otherCrossing == null
                || !otherCrossing.otherKey().equals(own) || pos == null || front == null || back == null
                || !IPCreateCarriageCrossing.isFinite(pos) || !IPCreateCarriageCrossing.isFinite(front)
                || !IPCreateCarriageCrossing.isFinite(back)) {
                continue;
            }
            // The other copy's position and anchors, carried through its portal.
            IPCreateTrainPortal via = otherCrossing.via();
            // IPCreateCarriageCrossing.shift is added to the position before it is carried through
            // the portal.
            Vec3 posWorld = via.through(pos.add(IPCreateCarriageCrossing.shift(otherEntity, other)));
            Vec3 head = via.through(front);
            Vec3 tail = via.through(back);

            double dx = head.x - tail.x, dy = head.y - tail.y, dz = head.z - tail.z;
            // The previous angles are saved before being overwritten, so rendering interpolates
            // from the last pose.
            entity.prevYaw = entity.yaw;
            entity.prevPitch = entity.pitch;
            entity.setPos(posWorld);
            // Yaw is atan2(dz, dx) in degrees plus 180, and pitch is the negated elevation. A
            // direction (1, 0, 0) gives yaw 180 and pitch 0; (1, 1, 0) gives yaw 180 and pitch
            // -45.
            entity.yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) + 180;
            entity.pitch = (float) (Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI) * -1;
            // On the first position update, the old position and angles are set equal to the new
            // ones, so the first frame does not interpolate from an outdated pose.
            if (entity.firstPositionUpdate) {
                entity.xo = entity.getX();
                entity.yo = entity.getY();
                entity.zo = entity.getZ();
                entity.prevYaw = entity.yaw;
                entity.prevPitch = entity.pitch;
            }
            FOLLOWING.put(entity, Boolean.TRUE);

            // This copy is cut by the portal leading back to the other copy's
            // world, keeping the side facing away from it; whole if none is found.
            Vec3 kept = via.through(otherCrossing.keepPoint());
            // The portal back must lead to the real dimension behind the leading copy's world key.
            IPCreateTrainPortal back2 = portalBack(entity.level(), kept, IPCreateTrainSides.realDimension(e.getKey()));
            if (entity.getContraption() instanceof IPCarriageCrossingHolder holder) {
                // The crossing is built with farHalf false and the leading copy's world as
                // otherKey; it is null when no portal back was found.
                holder.ip_setCrossing(back2 == null ? null : new IPCreateCarriageCrossing.Crossing(
                    back2, kept, via.throughDirection(otherCrossing.keepNormal()).scale(-1), false, e.getKey()
                ));
                // The rendered key depends on the crossing, so the model is checked right away.
                refreshRendered(entity);
            }
            // The first matching copy wins; later worlds are not examined.
            return true;
        }
        return false;
    }

    /** The nearest portal within a block of {@code pos} leading to {@code leaderDim}, if there is one. */
    @Nullable
    private static IPCreateTrainPortal portalBack(Level level, Vec3 pos, ResourceKey<Level> leaderDim) {
        IPPortalFrame bend = IPCreateTrainPortal.frameAt(level, pos);
        Vec3 ref = bend == null ? pos : bend.toWorld(pos);
        IPCreateTrainPortal best = null;
        // Starts at one block, so only portals nearer than that are accepted.
        double bestDist = 1.0;
        // The search box reaches 1.5 blocks around the point; the distance test below narrows it
        // further.
        for (Portal portal : IPPortalLookup.touching(
            level,
            new AABB(ref, ref).inflate(1.5),
            p -> !(p instanceof Mirror) && p.getTeleportable() && leaderDim.equals(p.getDestDim())
                && IPPortalFaces.onOwnSide(p, bend)
                && IPCreatePortalTracks.trainsCross(p, bend == null ? 1.0 : bend.scale())
        )) {
            double d = portal.getDistanceToNearestPointInPortal(ref);
            // When of returns null, the portal is passed over and best is unchanged.
            IPCreateTrainPortal via = d < bestDist ? IPCreateTrainPortal.of(portal, bend) : null;
            if (via != null) {
                best = via;
                bestDist = d;
            }
        }
        return best;
    }

    /** Whether this copy has a valid position: not stale, and with wheels in its world or following. */
    private static boolean isPlaced(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        // Without a carriage, or with STOCK set, the copy counts as placed. Otherwise it must not
        // be stale, and it must either have wheels here or be following.
        return carriage == null || IPCreateCarriageCrossing.STOCK
            || (!isStaleCopy(entity)
            && (IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity))
            || FOLLOWING.containsKey(entity)));
    }

    /**
     * Whether this copy is not the entity Create's record for its world
     * currently points to, while that other entity is still alive.
     */
    private static boolean isStaleCopy(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return false;
        }
        Carriage.DimensionalCarriageEntity own = IPCreateTrainSides.existingRecordOf(carriage, entity);
        CarriageContraptionEntity current = own != null ? own.entity.get() : null;
        // This copy is stale only when the record names a different entity that is still alive. A
        // record naming nothing, or a removed entity, leaves it not stale.
        boolean stale = current != null && current != entity && !current.isRemoved();
        // Logged once per copy.
        if (stale && STALE_LOGGED.put(entity, Boolean.TRUE) == null) {
            LOGGER.debug("[IPTrainCrossing] carriage copy {} in {} is not the one Create updates ({}): not drawn",
                entity.getId(),
                entity.level().dimension().location(),
                current.getId()
            );
        }
        return stale;
    }

    /** Whether the copy on the other side of the crossing exists and is placed. */
    private static boolean otherCopyPlaced(CarriageContraptionEntity entity, IPCreateCarriageCrossing.Crossing crossing) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return false;
        }
        Carriage.DimensionalCarriageEntity other = ((IPCarriageAccessor) carriage)
            .ip_getEntities()
            .get(crossing.otherKey());
        CarriageContraptionEntity otherEntity = other != null ? other.entity.get() : null;
        // The other copy also has to pass isPlaced, which rejects stale copies.
        return otherEntity != null && otherEntity != entity && !otherEntity.isRemoved() && isPlaced(otherEntity);
    }

    // endregion
    // region vanilla pass

    /** Whether the part at {@code localPos} is drawn by this entity in the vanilla pass. */
    public static boolean drawsVanillaPart(@Nullable Entity entity, BlockPos localPos) {
        // Non-carriage contraptions are decided by the elevator rules.
        if (!(entity instanceof CarriageContraptionEntity) && entity instanceof AbstractContraptionEntity) {
            return IPElevatorPortalsClient.drawsVanillaPart((AbstractContraptionEntity) entity, localPos);
        }

        if (!(entity instanceof CarriageContraptionEntity carriageEntity)) {
            return true;
        }
        // With STOCK set, or while a far half is being drawn, every part is drawn.
        if (IPCreateCarriageCrossing.STOCK || IPCreateCarriageVanillaDraw.isDrawingFarHalf()) {
            return true;
        }

        boolean result = drawsVanillaPartOf(carriageEntity, localPos);
        IPCreateCrossingTrace.vanilla(carriageEntity, result);
        return result;
    }

    private static boolean drawsVanillaPartOf(CarriageContraptionEntity carriageEntity, BlockPos localPos) {
        // A copy without a valid position draws nothing.
        if (!isPlaced(carriageEntity)) {
            return false;
        }

        IPCreateCarriageCrossing.Crossing crossing = crossingOf(carriageEntity);
        if (crossing == null) {
            return true;
        }
        // Uses the partial tick, so the tested position matches the interpolated pose.
        float pticks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        // The block's center decides which side of the plane the whole block is on.
        Vec3 world = carriageEntity.toGlobalVector(Vec3.atCenterOf(localPos), pticks);
        if (!crossing.isBeyond(world)) {
            return true;
        }
        // Beyond the plane: left to the other copy when that one is placed.
        return !otherCopyPlaced(carriageEntity, crossing);
    }

    private static String describe(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return "no carriage";
        }

        StringBuilder builder = new StringBuilder();
        Carriage.DimensionalCarriageEntity own = IPCreateTrainSides.existingRecordOf(carriage, entity);
        if (own != null) {
            // Run so that lastFailure, which is read next, reflects this copy.
            IPCreateCarriageCrossing.of(entity, own);
            builder.append("crossing: ").append(IPCreateCarriageCrossing.lastFailure()).append("; ");
        }

        // Compares, by identity, the train object the carriage holds with the one registered for
        // this side.
        Train current = Create.RAILWAYS.sided(entity.level()).trains.get(carriage.train.id);
        builder.append("train object current: ").append(current == carriage.train)
            .append(", carriage in it: ").append(current != null && current.carriages.contains(carriage))
            .append("; ");

        builder.append("wheels here: ").append(IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(entity)));
        builder.append("; following: ").append(FOLLOWING.containsKey(entity));

        for (var e : ((IPCarriageAccessor) carriage).ip_getEntities().entrySet()) {
            Carriage.DimensionalCarriageEntity dce = e.getValue();
            if (dce == null) {
                continue;
            }
            CarriageContraptionEntity otherEntity = dce.entity.get();
            builder.append("; ").append(e.getKey().location())
                .append(": cutoff ").append(dce.cutoff)
                .append(" node ").append(dce.pivot != null ? dce.pivot.getLocation() : null)
                .append(" copy ").append(otherEntity == null ? "none"
                    : otherEntity == entity ? "this" : otherEntity.getId() + (otherEntity.isRemoved() ? " (removed)" : ""))
                .append(" initialised ").append(dce.pointsInitialised);
        }
        return builder.toString();
    }

    private static boolean otherCopyReady(CarriageContraptionEntity entity, IPCreateCarriageCrossing.Crossing crossing) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return false;
        }

        Carriage.DimensionalCarriageEntity other = ((IPCarriageAccessor) carriage)
            .ip_getEntities()
            .get(crossing.otherKey());
        CarriageContraptionEntity otherEntity = other != null ? other.entity.get() : null;
        // Stricter than otherCopyPlaced: the other copy must also be valid for render and must
        // have been aligned on at least two calls.
        return otherEntity != null && otherEntity != entity && !otherEntity.isRemoved()
            && otherEntity.validForRender && ALIGNED_TICKS.getOrDefault(otherEntity, 0) >= 2;
    }

    // endregion
    // region drawing the far half

    /**
     * Draws the far halves whose portal leads into the level being rendered,
     * grouped by portal.
     */
    @SuppressWarnings("DataFlowIssue")
    public static void drawFarHalves(RenderContext context) {
        if (FAR_HALVES.isEmpty()) {
            return;
        }

        ClientLevel level = context.level();
        Map<Portal, Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing>> byPortal =
            new IdentityHashMap<>();
        // Keeps only present copies in client levels whose portal leads into the level being
        // drawn, grouped by portal identity.
        for (var e : FAR_HALVES.entrySet()) {
            CarriageContraptionEntity entity = e.getKey();
            Portal portal = e.getValue().portal();
            if (entity.isRemoved() || portal.isRemoved()
                || !(entity.level() instanceof ClientLevel)
                || !portal.getDestDim().equals(level.dimension())) {
                continue;
            }
            byPortal.computeIfAbsent(portal, p -> new IdentityHashMap<>()).put(entity, e.getValue());
        }

        for (var group : byPortal.entrySet()) {
            Portal portal = group.getKey();
            Map<CarriageContraptionEntity, IPCreateCarriageCrossing.Crossing> carriages = group.getValue();
            // The portal must sit in a client level for its far halves to be drawn from there.
            if (!(portal.level() instanceof ClientLevel source)) {
                continue;
            }

            // The portal's rotation, and the camera carried back into the portal's own world, are
            // passed to the far-half drawing.
            Quaternionf rotation = portal.getRotationD().toMcQuaternion();
            Vec3 camera = portal.inverseTransformPoint(context.camera().getPosition());
            // For each embedding, picks its owner's crossing from this portal's group. It gives
            // null when the owner is not in the group or its model is outdated.
            IPFlywheelStraddleClip.FarHalf selection = (sourceLevel, environment, root, renderOrigin) -> {
                CarriageContraptionEntity owner = ownerOf(environment, root);
                IPCreateCarriageCrossing.Crossing crossing = owner != null ? carriages.get(owner) : null;
                float[] plane = crossing == null || isOutdated(owner, true)
                    ? null : farHalfPlane(owner, crossing, renderOrigin);
                if (plane != null) {
                    IPCreateCrossingTrace.plane(owner, plane);
                }
                return plane;
            };

            // A false result ends drawing for all remaining portals in this call.
            if (!IPFlywheelFarHalf.draw(context, source, rotation, (float) portal.getScale(), camera, selection)) {
                return;
            }
        }
    }

    @Nullable
    private static CarriageContraptionEntity ownerOf(VisualEmbedding environment, VisualEmbedding root) {
        // Same environment-then-root lookup as flywheelPlane.
        WeakReference<CarriageContraptionEntity> ref = EMBEDDINGS.get(environment);
        if (ref == null) {
            ref = EMBEDDINGS.get(root);
        }
        return ref != null ? ref.get() : null;
    }

    /**
     * The plane the far half is clipped by, relative to the render origin:
     * the crossing's plane with its normal flipped, so the far side is kept.
     */
    @SuppressWarnings("UnstableApiUsage")
    private static float @Nullable [] farHalfPlane(
        CarriageContraptionEntity entity,
        IPCreateCarriageCrossing.Crossing crossing,
        Vec3i renderOrigin
    ) {
        Portal portal = crossing.portal();

        Vec3 carriage = IPCreateTrainShipsClient.renderPoint(entity, crossing.keepPoint());
        // The normal is flipped so the far side of the cut is kept.
        Vec3 carriageNormal = IPCreateTrainShipsClient.renderDirection(entity, crossing.keepNormal()).scale(-1);

        // Checked in the portal's destination frame, where the active clip plane is.
        if (facesPortalClipAway(portal.transformPoint(carriage), portal.transformLocalVecNonScale(carriageNormal))) {
            return REJECT;
        }

        Vec3 rel = carriage.subtract(renderOrigin.getX(), renderOrigin.getY(), renderOrigin.getZ());
        // Same form as the near plane. With normal (-1,0,0) and the point 5 blocks east, w = 5, so
        // a vertex at x = 4 gives +1 and is kept, while one at x = 6 gives -1 and is clipped.
        double w = -carriageNormal.dot(rel) + (PortalRendering.isRendering() ? SEAM : 0);

        return new float[]{(float) carriageNormal.x, (float) carriageNormal.y, (float) carriageNormal.z, (float) w};
    }

    /**
     * Whether, while rendering through a portal, the active clipping plane
     * lies on the carriage plane and faces the opposite way, so nothing of
     * the part would survive both.
     */
    static boolean facesPortalClipAway(Vec3 camRelativePoint, Vec3 carriageKeepNormal) {
        // Outside portal rendering there is no active clip plane to conflict with.
        if (!PortalRendering.isRendering()) {
            return false;
        }
        Plane clip = PortalRendering.getActiveClippingPlane();
        // Opposite to within about 2.6° (dot below -0.999), with the point within 0.05 of the clip
        // plane.
        return clip != null
            && clip.normal().dot(carriageKeepNormal) < -0.999
            && Math.abs(clip.normal().dot(camRelativePoint.subtract(clip.pos()))) < 0.05;
    }

    // endregion
}
