/*
 * Finds where each end of a Create belt leads through a portal and helps items get handed from
 * that end to the belt or input on the far side. exit and through find the portal at a belt end
 * and build an Exit holding the far position, the gaps to the portal plane, and a matrix from near
 * frame-local to far frame-local coordinates. placeAtPlane and occupiedAtPlane place handed items
 * at the far portal plane, and handing marks the exit of an insertion on this thread so
 * handingThrough can find it later. On the client, noteClientItems keeps a cached Ends per belt
 * while items are near an end.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPBeltInventoryAccessor;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.portal.Portal;

public final class IPCreatePortalBelts {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPPortalBelts] ";
    /**
     * Boolean.getBoolean is true only when the JVM system property is set to "true", ignoring
     * case.
     */
    private static final boolean DEBUG = Boolean.getBoolean("ip_aeronautics.debug.portalBelts");
    /**
     * How far from an end segment an item counts as near that end for the client lookup.
     */
    public static final float ITEM_REACH = 0.75f;
    // ticks after which a client belt's portal ends are looked up again
    private static final int ENDS_REFRESH_TICKS = 10;
    // weak, so belts that go away drop out of the map
    private static final Map<BeltBlockEntity, Ends> CLIENT_ENDS = new WeakHashMap<>();
    
    private IPCreatePortalBelts() {
    }
    
    // where a belt end leads through a portal, and the belt position on the far side
    public record Exit(
        Portal portal,
        Level farLevel,
        BlockPos farPos,
        Direction farFacing,
        float nearGap,
        float farGap,
        Vec3 into,
        Vec3 nearOnPlane,
        Vec3 farOnPlane,
        @Nullable IPPortalFrame nearFrame,
        @Nullable IPPortalFrame farFrame,
        Matrix4d nearToFar
    ) {
    }
    
    // the exits at both ends of a belt and the game time they were looked up
    public record Ends(@Nullable Exit start, @Nullable Exit end, long checked) {
    }
    
    /**
     * positive picks the last segment and the end the belt faces; otherwise segment 0 and the
     * opposite side. Returns null without a level, segments or a usable portal.
     */
    @Nullable
    public static Exit exit(BeltBlockEntity controller, boolean positive) {
        Level level = controller.getLevel();
        BlockState state = controller.getBlockState();
        if (level == null || controller.beltLength < 1) {
            return null;
        }
        if (!state.hasProperty(BeltBlock.SLOPE)) {
            return null;
        }
        BeltSlope slope = state.getValue(BeltBlock.SLOPE);
        // Flat and sloped belts are allowed; vertical and sideways ones never get an exit.
        if (slope == BeltSlope.VERTICAL || slope == BeltSlope.SIDEWAYS) {
            return null;
        }
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BlockPos end = BeltHelper.getPositionForOffset(controller, positive ? controller.beltLength - 1 : 0);
        return through(level, end, positive ? facing : facing.getOpposite());
    }
    
    @Nullable
    private static Exit through(Level level, BlockPos pos, Direction side) {
        IPPortalFrame frame = IPPortalFaces.SABLE ? IPPortalShipFrames.frameAt(level, pos) : null;
        IPPortalFaces.Face face = IPPortalFaces.face(frame, pos, side);
        // Only teleportable portals that are not removed are tried, and the first one that yields
        // both an opening and a far side wins.
        for (Portal portal : IPPortalLookup.touching(level, face.search(), p -> p.isTeleportable() && !p.isRemoved())) {
            IPPortalFaces.Opening opening = IPPortalFaces.opening(portal, frame, face);
            if (opening == null) {
                continue;
            }
            // The opening's plane point is turned into near frame-local coordinates when there is
            // a frame, matching face.localNormal().
            Near near = new Near(
                portal, frame, face.localNormal(),
                frame == null ? opening.onPlane() : frame.toLocal(opening.onPlane()),
                (float) Math.max(opening.gap(), 0)
            );
            // IPPortalFaces.far gets a callback that builds the Exit for the far side it finds; a
            // null result moves on to the next portal.
            Exit exit = IPPortalFaces.far(opening, (farFrame, candidate, out, gap, plane) ->
                exit(near, opening.farLevel(), farFrame, candidate, out, gap, plane));
            if (exit != null) {
                return exit;
            }
        }
        return null;
    }
    
    /**
     * The near-side data of one opening, kept while the far side is looked up.
     */
    private record Near(
        Portal portal, @Nullable IPPortalFrame frame,
        Vec3 into, Vec3 onPlane, float gap
    ) {
    }
    
    // the matrix maps near frame-local coordinates through the portal into far frame-local ones
    private static Exit exit(
        Near near, Level farLevel, @Nullable IPPortalFrame farFrame,
        BlockPos candidate, Direction farOut, double farGap, Vec3 plane
    ) {
        // JOML mul multiplies on the right, so a point goes through the near frame to world first,
        // then through the portal, then into the far frame's local space; a missing frame is the
        // identity.
        Matrix4d nearToFar = inverse(frameMatrix(farFrame))
            .mul(portalMatrix(near.portal())).mul(frameMatrix(near.frame()));
        return new Exit(
            near.portal(), farLevel, candidate, farOut, near.gap(), (float) Math.max(farGap, 0),
            near.into(), near.onPlane(), plane, near.frame(), farFrame, nearToFar
        );
    }
    
    private static Matrix4d frameMatrix(@Nullable IPPortalFrame frame) {
        return frame == null ? new Matrix4d() : frame.matrix();
    }
    
    /**
     * A point p maps to dest + R * scale * (p - origin): moved to the portal origin, rotated and
     * scaled, then moved to the destination.
     */
    private static Matrix4d portalMatrix(Portal portal) {
        Vec3 origin = portal.getOriginPos();
        Vec3 dest = portal.getDestPos();
        return new Matrix4d()
            .translation(dest.x, dest.y, dest.z)
            .rotate(new Quaterniond(portal.getRotationD().toMcQuaternion()))
            .scale(portal.getScale())
            .translate(-origin.x, -origin.y, -origin.z);
    }
    
    /**
     * Writes the inverse into a new matrix, so the given one is left as it was.
     */
    private static Matrix4d inverse(Matrix4d matrix) {
        return matrix.invertAffine(new Matrix4d());
    }
    
    /**
     * Returns null when the far position is not loaded, so no far chunk is loaded by the call;
     * otherwise it returns whatever input behaviour Create has there, which may also be null.
     */
    @Nullable
    public static DirectBeltInputBehaviour farInput(Exit exit) {
        if (!exit.farLevel().isLoaded(exit.farPos())) {
            return null;
        }
        return BlockEntityBehaviour.get(exit.farLevel(), exit.farPos(), DirectBeltInputBehaviour.TYPE);
    }
    
    /**
     * Levels are compared by identity and positions by value.
     */
    public static boolean isFar(@Nullable Exit exit, DirectBeltInputBehaviour input) {
        return exit != null
            && input.getWorld() == exit.farLevel()
            && input.getPos().equals(exit.farPos());
    }
    
    // a far belt facing the exit gets its newest queued item placed at the portal plane;
    // any other input keeps Create's own placement
    public static void placeAtPlane(Exit exit, DirectBeltInputBehaviour input) {
        // Only a far belt moving the same way as farFacing gets a changed position; other inputs
        // keep Create's placement and only log.
        if (input.blockEntity instanceof BeltBlockEntity far
            && far.getMovementFacing() == exit.farFacing()
        ) {
            BeltBlockEntity controller = far.getControllerBE();
            if (controller == null || controller.getInventory() == null) {
                return;
            }
            List<TransportedItemStack> queued = ((IPBeltInventoryAccessor) controller.getInventory()).ip$toInsert();
            if (queued.isEmpty()) {
                return;
            }
            // The last queued stack is taken as the one just inserted.
            TransportedItemStack stack = queued.get(queued.size() - 1);
            // On a belt moving toward higher positions the item starts farGap before this segment,
            // for example 2 - 0.25 = 1.75; otherwise it starts farGap past the segment's far edge,
            // at 3.25.
            float position = far.getDirectionAwareBeltMovementSpeed() > 0
                ? far.index - exit.farGap()
                : far.index + 1 + exit.farGap();
            stack.beltPosition = position;
            // prevBeltPosition is set as well, so there is no step from an old position on the
            // first frame.
            stack.prevBeltPosition = position;
            if (DEBUG) {
                LOGGER.info(TAG + "tick {}: handed {} to the belt at {} {}, segment {} of {}, at {} (plane {} from its face)",
                    exit.farLevel().getGameTime(), stack.stack,
                    exit.farLevel().dimension().location(), exit.farPos().toShortString(),
                    far.index, far.beltLength, position, exit.farGap());
            }
            return;
        }
        
        if (DEBUG) {
            LOGGER.info(TAG + "handed to {} at {} {}", input.blockEntity.getType(),
                exit.farLevel().dimension().location(), exit.farPos().toShortString());
        }
    }
    
    // the exit an insertion on this thread is currently being handed through
    private static final ThreadLocal<Exit> HANDING = new ThreadLocal<>();
    
    /**
     * The earlier value is put back in finally, so nested calls and exceptions leave the outer
     * exit in place.
     */
    public static <T> T handing(Exit exit, Supplier<T> insertion) {
        Exit before = HANDING.get();
        HANDING.set(exit);
        try {
            return insertion.get();
        } finally {
            HANDING.set(before);
        }
    }
    
    /**
     * Returns the current exit only when its far level and far facing match the caller's;
     * otherwise null.
     */
    @Nullable
    public static Exit handingThrough(Level level, Direction side) {
        Exit exit = HANDING.get();
        return exit != null && exit.farLevel() == level && exit.farFacing() == side ? exit : null;
    }
    
    /**
     * Uses the same landing point as placeAtPlane; for segment 3, moving positive, farGap 0.25,
     * landing is 2.75, and an item at 3.5 is within 1 of it, so it counts as occupied.
     */
    public static boolean occupiedAtPlane(
        Exit exit, int segment, boolean positive,
        Iterable<TransportedItemStack> items, Iterable<TransportedItemStack> queued
    ) {
        float landing = positive ? segment - exit.farGap() : segment + 1 + exit.farGap();
        for (Iterable<TransportedItemStack> list : List.of(items, queued)) {
            for (TransportedItemStack stack : list) {
                if (Math.abs(stack.beltPosition - landing) < 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Client cache upkeep: belts with no item near an end are dropped, so lookups only run while
     * something can reach a portal.
     */
    public static void noteClientItems(
        BeltBlockEntity controller, List<TransportedItemStack> items,
        @Nullable TransportedItemStack lazy
    ) {
        Level level = controller.getLevel();
        if (level == null) {
            return;
        }
        // The lazy stack, when present, counts like any item on the belt.
        boolean near = lazy != null && nearAnEnd(controller, lazy);
        for (TransportedItemStack stack : items) {
            near = near || nearAnEnd(controller, stack);
        }
        if (!near) {
            CLIENT_ENDS.remove(controller);
            return;
        }
        long now = level.getGameTime();
        Ends known = CLIENT_ENDS.get(controller);
        // Exits are looked up again when missing, older than ENDS_REFRESH_TICKS, or when the game
        // time went backwards.
        if (known == null || now - known.checked() >= ENDS_REFRESH_TICKS || now < known.checked()) {
            CLIENT_ENDS.put(controller, new Ends(exit(controller, false), exit(controller, true), now));
        }
    }
    
    /**
     * For a belt of length 5, positions below 1.75 or above 3.25 are near an end.
     */
    private static boolean nearAnEnd(BeltBlockEntity controller, TransportedItemStack stack) {
        return stack.beltPosition < 1 + ITEM_REACH || stack.beltPosition > controller.beltLength - 1 - ITEM_REACH;
    }
    
    /**
     * An entry with no exit at either end is reported as null, the same as having no entry.
     */
    @Nullable
    public static Ends clientEnds(BeltBlockEntity controller) {
        Ends ends = CLIENT_ENDS.get(controller);
        return ends == null || (ends.start() == null && ends.end() == null) ? null : ends;
    }
    
    /**
     * Returns the cache map itself, not a copy.
     */
    public static Map<BeltBlockEntity, Ends> clientBelts() {
        return CLIENT_ENDS;
    }
    
    /**
     * The plane lies nearGap beyond the belt's ends: for length 4 and nearGap 0.1, 4.1 at the end
     * and -0.1 at the start.
     */
    public static float planePosition(BeltBlockEntity controller, Exit exit, boolean atEnd) {
        return atEnd ? controller.beltLength + exit.nearGap() : -exit.nearGap();
    }
    
    /**
     * Looked up once when the class loads; null when Create has no such constant.
     */
    @Nullable
    public static final Object ENDING_BLOCKED = ending("BLOCKED");
    
    // looks up Create's BeltInventory.Ending constant by name; null if it is missing
    @Nullable
    private static Object ending(String name) {
        // The enum is found by name through reflection, and its constants are matched by name.
        try {
            Class<?> type = Class.forName("com.simibubi.create.content.kinetics.belt.transport.BeltInventory$Ending");
            for (Object value : type.getEnumConstants()) {
                if (((Enum<?>) value).name().equals(name)) {
                    return value;
                }
            }
        } catch (ClassNotFoundException ignored) {
        }
        // Reached both when the class is missing and when no constant has the name.
        LOGGER.warn(TAG + "Create's BeltInventory.Ending.{} is gone: belts no longer wait at a portal whose far side is not loaded", name);
        return null;
    }
}
