/*
 * A shaft maps an elevator pulley's local coordinates into a far level: a quarter turn about the
 * vertical through the origin, then a whole-block shift. Its methods carry points, entity
 * positions, blocks, directions and the plane through that mapping and back. On the server,
 * findChain builds a chain of shafts. It calls find for the highest fitting upright portal in a
 * column, then searches again over the car's image in the far level. Each entry is composed with
 * the one before it by then, so every entry maps straight from the pulley's level. Chains are
 * saved and read as NBT, and the last search's rejection reasons stay in lastRejections.
 */
package velretix.imm_ptl.core.compat.create_integration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * The mapping between two consecutive shafts: a portal lying flat over an
 * elevator's column. See {@link IPElevatorPortals}.
 *
 * @param turns quarter turns about the vertical of the portal's combined
 *              transformation. Always {@code 0..3}.
 */
public record IPElevatorShaft(
    UUID portalId,
    ResourceKey<Level> farDim,
    // The portal's plane, in local coordinates.
    double planeY,
    // far = turn(local) + shift.
    BlockPos shift,
    int turns,
    // The far level's floor, in local coordinates.
    int bottomY
) {
    
    /**
     * Tolerance for the scale, whole-block, opening and ride-gap checks.
     */
    private static final double EPS = 1.0e-4;
    /**
     * Longest chain findChain builds.
     */
    private static final int MAX_CHAIN = 8;
    
    /**
     * Rotation of 90 degrees per turn about +Y, so turns 4 is the same rotation as 0.
     */
    public static DQuaternion turnOf(int turns) {
        return DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90 * turns);
    }
    
    public Vec3 turn(Vec3 v) {
        // Zero turns skip the quaternion, so unturned shafts give exact results.
        return turns == 0 ? v : clean(turnOf(turns).rotate(v));
    }
    
    /**
     * Rounds float noise of the rotation off to 1E-9.
     */
    private static Vec3 clean(Vec3 v) {
        // Example: a coordinate of 0.9999999999999999 becomes 1.0, and 6e-17 becomes 0.
        return new Vec3(
            Math.rint(v.x * 1.0e9) / 1.0e9,
            Math.rint(v.y * 1.0e9) / 1.0e9,
            Math.rint(v.z * 1.0e9) / 1.0e9
        );
    }
    
    public Vec3 unturn(Vec3 v) {
        // Three quarter turns undo one, so 4 - turns inverts turn; zero turns return v unchanged.
        return turns == 0 ? v : clean(turnOf(4 - turns).rotate(v));
    }
    
    /**
     * Pulley-local to far-level world: rotation about the origin, then the shift.
     */
    public Vec3 toFar(Vec3 pos) {
        // Example: turns 0, shift (0, 100, 0): local (5, 64, 5) goes to (5, 164, 5). fromFar
        // undoes this in reverse order, shift first and then the turn.
        return turn(pos).add(shift.getX(), shift.getY(), shift.getZ());
    }
    
    public Vec3 fromFar(Vec3 pos) {
        Vec3 v = pos.subtract(shift.getX(), shift.getY(), shift.getZ());
        // The reverse rotation of the combined one.
        return turns == 0 ? v : clean(turnOf(4 - turns).rotate(v));
    }
    
    /**
     * An entity position's map: on a turned shaft it is turned about the
     * block center (+0.5, turned, -0.5).
     */
    public Vec3 entityToFar(Vec3 pos) {
        // A quarter turn maps a block center to a block center. So a position at a block's lower
        // corner lands on the lower corner of the block that blockToFar gives for it.
        return turns == 0 ? toFar(pos) : toFar(pos.add(0.5, 0.5, 0.5)).subtract(0.5, 0.5, 0.5);
    }
    
    /**
     * {@link #toFar} at the block scale, mapped through the block's center.
     */
    public BlockPos blockToFar(BlockPos pos) {
        // The center is mapped, not the corner, because a turned lower corner is a corner of the
        // image but not its lower one. For turns 1 or 3, block (0, 0, 0) keeps its corner at the
        // origin, yet its image is a neighbour, which only the turned center finds.
        return turns == 0
            ? pos.offset(shift)
            : BlockPos.containing(toFar(Vec3.atCenterOf(pos)));
    }
    
    public Direction directionToFar(Direction direction) {
        if (turns == 0) {
            return direction;
        }
        // The turned unit normal may carry float noise; getNearest snaps it back to a direction.
        Vec3 v = turn(Vec3.atLowerCornerOf(direction.getNormal()));
        return Direction.getNearest(v.x, v.y, v.z);
    }
    
    /**
     * The turn as an angle about the Y axis in Create's rotation convention,
     * in degrees.
     */
    public float createAngle() {
        if (turns == 0) {
            return 0f;
        }
        // The turned +X is matched against VecHelper's rotations of +X by 90, 180 and 270 degrees,
        // so the angle follows that method's sign; if none matches, 90 * turns is returned.
        Vec3 x = turn(new Vec3(1, 0, 0));
        for (int k = 1; k < 4; k++) {
            Vec3 created = VecHelper.rotate(new Vec3(1, 0, 0), 90 * k, Direction.Axis.Y);
            if (created.distanceToSqr(x) < 1.0e-6) {
                return 90 * k;
            }
        }
        return 90 * turns;
    }
    
    /**
     * The plane in far-level coordinates.
     */
    public double farPlaneY() {
        // A turn about Y leaves heights alone, so only the shift's Y moves the plane.
        return planeY + shift.getY();
    }
    
    // --- serialization ---
    
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Portal", portalId);
        tag.putString("FarDim", farDim.location().toString());
        tag.putDouble("PlaneY", planeY);
        tag.put("Shift", NbtUtils.writeBlockPos(shift));
        tag.putInt("Turns", turns);
        tag.putInt("BottomY", bottomY);
        return tag;
    }
    
    /**
     * null when the dimension id cannot be parsed or the portal id is missing.
     */
    public static @Nullable IPElevatorShaft read(CompoundTag tag) {
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString("FarDim"));
        if (dim == null || !tag.hasUUID("Portal")) {
            return null;
        }
        // Turns are brought into 0..3 with floorMod, so -1 reads as 3 and 5 as 1; a missing shift
        // reads as zero.
        return new IPElevatorShaft(
            tag.getUUID("Portal"),
            ResourceKey.create(Registries.DIMENSION, dim),
            tag.getDouble("PlaneY"),
            NbtUtils.readBlockPos(tag, "Shift").orElse(BlockPos.ZERO),
            Math.floorMod(tag.getInt("Turns"), 4),
            tag.getInt("BottomY")
        );
    }
    
    /**
     * {@code this} followed by {@code next}, a shaft found in this shaft's
     * far level: the combined mapping from the pulley's level to
     * {@code next}'s far level.
     */
    public IPElevatorShaft then(IPElevatorShaft next) {
        // With this = (T1, s1) and next = (T2, s2), far2 = T2(T1 x + s1) + s2, so the shift is
        // T2(s1) + s2 and the turns add mod 4. The turned s1 is rounded because it is whole blocks
        // up to float noise. Example: this shift Y 100 and next's plane at far y 180 give a local
        // plane of 80.
        Vec3 mid = next.turn(Vec3.atLowerCornerOf(shift));
        BlockPos total = new BlockPos(
            (int) Math.round(mid.x), (int) Math.round(mid.y), (int) Math.round(mid.z)
        ).offset(next.shift);
        // next's plane and floor, re-expressed in this shaft's local coordinates.
        return new IPElevatorShaft(
            next.portalId, next.farDim,
            next.planeY - shift.getY(),
            total, (turns + next.turns) % 4, next.bottomY - shift.getY()
        );
    }
    
    // --- SERVER: detection ---
    
    /**
     * The chain of shafts over a pulley: the shaft over the pulley, then the
     * shaft over the car's image in that shaft's far level, and so on. Each
     * entry is composed with the ones before it (see {@link #then}).
     * <p>
     * Bounded at {@code MAX_CHAIN} entries and stops at a portal seen
     * before. Empty where the pulley has no portal over it at all.
     */
    public static List<IPElevatorShaft> findChain(ServerLevel level, BlockPos controller, AABB subtreeBox) {
        List<IPElevatorShaft> chain = new ArrayList<>();
        StringBuilder why = new StringBuilder();
        // The first search starts at the controller's center and height, with no ride gap, on
        // whatever ship IPElevatorFrames.shipAt gives for the controller.
        Step step = find(
            level, Vec3.atCenterOf(controller),
            IPElevatorFrames.shipAt(level, controller),
            controller.getY(), subtreeBox, 0, why
        );
        Set<UUID> seen = new HashSet<>();
        // The loop stops when a search finds nothing, at MAX_CHAIN entries, or when a portal
        // already in the chain is found again, so portals leading into each other cannot repeat
        // forever.
        while (step != null && chain.size() < MAX_CHAIN && seen.add(step.shaft().portalId())) {
            IPElevatorShaft total = chain.isEmpty()
                ? step.shaft()
                : chain.get(chain.size() - 1).then(step.shaft());
            chain.add(total);
            ServerLevel far = level.getServer().getLevel(total.farDim());
            // A far dimension this server does not have ends the chain after the entry that points
            // to it.
            if (far == null) {
                break;
            }
            // The next hop searches over the car's image in the far level.
            Vec3 a = total.toFar(new Vec3(subtreeBox.minX, subtreeBox.minY, subtreeBox.minZ));
            Vec3 b = total.toFar(new Vec3(subtreeBox.maxX, subtreeBox.maxY, subtreeBox.maxZ));
            // An AABB built from two corners orders them itself, so a turn that swaps min and max
            // still gives a valid box.
            AABB farCar = new AABB(a, b);
            // The next portal must lie below this far exit plane by at least the car's height,
            // passed as rideGap.
            double top = total.farPlaneY();
            // Reasons are cleared before each hop, so lastRejections keeps only the final
            // search's.
            why.setLength(0);
            step = find(
                far, new Vec3(farCar.getCenter().x, top, farCar.getCenter().z),
                step.farCarrier(), top,
                farCar, subtreeBox.getYsize(), why
            );
        }
        lastRejections = why.toString();
        return chain;
    }
    
    /**
     * A shaft found by {@link #find}, with the ship carrying its far end.
     */
    private record Step(IPElevatorShaft shaft, @Nullable UUID farCarrier) {
        public @Nullable UUID farCarrier() {
            return farCarrier;
        }
    }
    
    /**
     * The highest upright portal below {@code top} whose opening holds the
     * car's footprint, or null. Reasons for rejected portals are appended to
     * {@code why}.
     */
    private static @Nullable Step find(
        ServerLevel level, Vec3 at, @Nullable UUID ship, double top,
        AABB subtree, double rideGap, StringBuilder why
    ) {
        // One below the lowest buildable height, so the strict check below admits every plane
        // inside the level.
        double bottom = level.getMinBuildHeight() - 1;
        AABB column = new AABB(
            subtree.minX, bottom, subtree.minZ, subtree.maxX, top, subtree.maxZ
        );
        // On a ship, the column is searched where the ship puts it in the world.
        AABB search = ship == null
            ? column
            : IPElevatorFrames.worldBox(level, at, column);
        List<Portal> candidates = new ArrayList<>(level.getEntitiesOfClass(Portal.class, search.inflate(1)));
        if (ship == null) {
            candidates.addAll(GlobalPortalStorage.getGlobalPortals(level));
        }
        Portal best = null;
        IPShipPortals.FramedSides bestSides = null;
        // Each rejected portal gets a note, except removed or non-teleportable ones, non-upright
        // ones and those not above the current best. The survivor with the highest plane wins.
        for (Portal portal : candidates) {
            if (portal.isRemoved() || !portal.isTeleportable()) {
                continue;
            }
            if (IPShipPortals.hasScaledCarrier(portal)) {
                note(why, portal, "a scaled ship carries an end");
                continue;
            }
            var sides = IPShipPortals.framedSides(portal);
            if (sides == null) {
                note(why, portal, "an end's place on its ship is not known");
                continue;
            }
            // The end here has to be carried like the shaft above it.
            if (!Objects.equals(sides.ownCarrier(), ship)) {
                note(
                    why, portal,
                    "its end here is "
                        + (sides.ownCarrier() == null ? "fixed in the world" : "on ship " + sides.ownCarrier())
                        + ", the shaft above it "
                        + (ship == null ? "in the world" : "on ship " + ship)
                );
                continue;
            }
            var own = sides.own();
            var far = sides.far();
            // Only portals whose own side faces straight up count.
            if (own.getNormal().y < 0.9999) {
                continue;
            }
            // Strictly between the level's floor and the top; the highest one wins.
            double planeY = own.position().y;
            // Example: with top 200 and a best at 120, a portal at 150 is still considered and one
            // at 100 is not.
            if (planeY >= top || planeY <= bottom || bestSides != null && planeY <= bestSides.own().position().y) {
                continue;
            }
            var shift = UnilateralPortalState.combine(own, far);
            int turns = quarterTurns(shift.rotation);
            // translation is only meaningful for quarter turns; with turns -1 it stays zero and
            // the turn check below rejects the portal.
            Vec3 translation = turns < 0 ? Vec3.ZERO : far.position()
                .subtract(turnOf(turns).rotate(own.position()));
            // The far side must be as wide as the near side, with a ratio within EPS of 1.
            if (Math.abs(far.width() / own.width() - 1.0) > EPS) {
                note(why, portal, "scaled " + far.width() / own.width());
                continue;
            }
            if (turns < 0) {
                note(why, portal, "turned, not by quarter turns about the vertical: " + shift.rotation);
                continue;
            }
            if (!wholeBlocks(translation)) {
                note(why, portal, "shift not whole blocks " + translation);
                continue;
            }
            // The car's footprint has to fit inside the opening.
            if (!holds(own, subtree)) {
                note(
                    why, portal,
                    "the car " + subtree + " is not inside the opening at " + own.position()
                        + " (" + own.width() + " x " + own.height() + ")"
                );
                continue;
            }
            // At least rideGap (the car's height, 0 for the first hop) below the top.
            if (planeY > top - rideGap + EPS) {
                note(
                    why, portal,
                    String.format(
                        "%.2f below the portal above it, less than the car's height %.2f",
                        top - planeY, rideGap
                    )
                );
                continue;
            }
            best = portal;
            bestSides = sides;
        }
        if (best == null) {
            return null;
        }
        ServerLevel farLevel = level.getServer().getLevel(best.getDestDim());
        if (farLevel == null) {
            return null;
        }
        // The winner's turn and shift are worked out again from its sides.
        int turns = quarterTurns(
            UnilateralPortalState.combine(bestSides.own(), bestSides.far()).rotation
        );
        Vec3 d = bestSides.far().position().subtract(turnOf(turns).rotate(bestSides.own().position()));
        // Whole blocks by the check above; rounded to clear the float noise.
        BlockPos shift = new BlockPos((int) Math.round(d.x), (int) Math.round(d.y), (int) Math.round(d.z));
        // The plane is quantized to 1E-6.
        double planeY = Math.round(bestSides.own().position().y * 1.0e6) / 1.0e6;
        // bottomY is the far level's minimum build height in local coordinates: with a minimum of
        // -64 and shift Y 100 it is -164.
        return new Step(new IPElevatorShaft(
            best.getUUID(), best.getDestDim(), planeY,
            shift, turns, farLevel.getMinBuildHeight() - shift.getY()
        ), bestSides.farCarrier());
    }
    
    /**
     * A whole chain, for saving.
     */
    public static CompoundTag writeChain(List<IPElevatorShaft> chain) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (IPElevatorShaft shaft : chain) {
            list.add(shaft.write());
        }
        tag.put("Chain", list);
        return tag;
    }
    
    /**
     * A saved chain; empty if any entry cannot be read.
     */
    public static List<IPElevatorShaft> readChain(CompoundTag tag) {
        List<IPElevatorShaft> chain = new ArrayList<>();
        // Entries are read in order. One unreadable entry empties the whole chain, since dropping
        // only that entry would shift the index of every later one. The result is unmodifiable.
        for (Tag element : tag.getList("Chain", 10)) {
            IPElevatorShaft shaft = read((CompoundTag) element);
            if (shaft == null) {
                return List.of();
            }
            chain.add(shaft);
        }
        return List.copyOf(chain);
    }
    
    // Why portals were rejected in the last chain search.
    static String lastRejections = "";
    
    private static void note(StringBuilder why, Portal portal, String reason) {
        // Once the text reaches 1000 characters, further notes are dropped; the note that crosses
        // the limit is kept whole.
        if (why.length() < 1000) {
            why.append(why.isEmpty() ? "" : "; ").append("portal ").append(portal.getUUID()).append(" at ")
                .append(portal.getOriginPos()).append(": ").append(reason);
        }
    }
    
    /**
     * The number of quarter turns about the vertical the rotation is, or -1
     * if it is none of them.
     */
    private static int quarterTurns(DQuaternion turn) {
        for (int k = 0; k < 4; k++) {
            // Tolerance 1e-5; the first k that matches wins.
            if (DQuaternion.isClose(turn, turnOf(k), 1e-05)) {
                return k;
            }
        }
        return -1;
    }
    
    private static boolean wholeBlocks(Vec3 d) {
        // Example: 3.00005 passes, 3.001 does not.
        return Math.abs(d.x - Math.round(d.x)) < EPS
            && Math.abs(d.y - Math.round(d.y)) < EPS
            && Math.abs(d.z - Math.round(d.z)) < EPS;
    }
    
    /**
     * Whether the car's footprint, shrunk by 0.01 on each horizontal side,
     * lies inside the portal's opening.
     */
    private static boolean holds(UnilateralPortalState portal, AABB car) {
        // Each corner of the shrunk footprint, taken relative to the portal's position, is
        // projected on the opening's width and height axes and must lie within half of each plus
        // EPS. Example: opening width 3 and a 3-wide car centred on it: corners at ±1.49 against
        // 1.5001 fit.
        Vec3 origin = portal.position();
        double halfW = portal.width() / 2 + EPS;
        double halfH = portal.height() / 2 + EPS;
        // Without the 0.01 shrink, a car exactly as wide as the opening would rest on the limit
        // itself and be left only the EPS allowance.
        AABB foot = car.deflate(0.01, 0, 0.01);
        for (double x : new double[]{foot.minX, foot.maxX}) {
            for (double z : new double[]{foot.minZ, foot.maxZ}) {
                Vec3 v = new Vec3(x - origin.x, 0, z - origin.z);
                if (Math.abs(v.dot(portal.getAxisW())) > halfW) {
                    return false;
                }
                if (Math.abs(v.dot(portal.getAxisH())) > halfH) {
                    return false;
                }
            }
        }
        return true;
    }
}
