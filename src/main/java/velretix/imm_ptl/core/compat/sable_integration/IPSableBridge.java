/*
 * Moves a Sable sub-level into another server level, or onto another plot of the same level, by
 * serializing it to NBT, editing the tag and loading the edited copy. moveThroughPortal first asks
 * whyNotMovable. While the source still exists, the compat helpers capture its ropes, joints,
 * Create assemblies, glue, kinetics, riders, balloons and wires. It then journals the record,
 * removes the source and calls reloadInDestination. tryLoad picks a free plot, re-keys sections,
 * offsets plot coordinates by the resulting block shift and fully loads the ship, and every
 * captured item is replayed with that same shift. If loading fails, restoreToSource loads an
 * unedited copy back into the source level, and the journal record is deleted only once one of the
 * two loads has succeeded.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Moves Sable ships (sub-levels) between levels through portals.
 */
public final class IPSableBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPSableBridge() {}

    /**
     * Copies the six corners of Sable's bounding box for the sub-level into a Minecraft AABB, with
     * no transform applied.
     */
    public static AABB worldAabb(SubLevel sub) {
        BoundingBox3dc b = sub.boundingBox();
        return new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
    }

    /**
     * Result of a successful move: the sub-level loaded from the serialized copy and the block
     * shift that was added to its plot coordinates.
     */
    public record Moved(ServerSubLevel sub, BlockPos shift) {}

    /** Velocity to give the ship at the exit. */
    public record Velocity(Vector3dc linear, Vector3dc angular) {}

    /**
     * Move {@code sub} from {@code srcLevel} into {@code dstLevel} (or back into the same one), placing it at
     * {@code destPos} and rotating it by {@code rotation}. Returns the new sub-level and the block shift applied to
     * its plot coordinates, or null if the move was refused or the destination load failed — in which case the ship
     * has been restored to {@code srcLevel} if possible, or left in the teleport journal for recovery on next start.
     */
    public static Moved moveThroughPortal(ServerSubLevel sub, ServerLevel srcLevel, ServerLevel dstLevel, Vec3 destPos, Quaterniond rotation) {
        // Passes a null velocity, so the ship arrives at rest; the overload it calls also shifts
        // the ship's loaded joints.
        return moveThroughPortal(sub, srcLevel, dstLevel, destPos, rotation, null);
    }

    /**
     * When {@code carried} is null the ship is brought to rest on arrival; otherwise its velocity is set to
     * {@code carried} and the riders are carried along with the matching velocity.
     */
    public static Moved moveThroughPortal(ServerSubLevel sub, ServerLevel srcLevel, ServerLevel dstLevel, Vec3 destPos, Quaterniond rotation, @Nullable Velocity carried) {
        // The ship travels as a set of one, so an attachment to any other ship counts as outside
        // the hop; straddled is passed as false.
        Moved moved = moveThroughPortal(sub, srcLevel, dstLevel, destPos, rotation, carried, Set.of(sub.getUniqueId()), false);
        if (moved != null) {
            // Shift the loaded joints of the moved ship by the plot shift it got in the destination.
            IPShipJoints.shiftLoadedJoints(dstLevel, Map.of(moved.sub().getUniqueId(), moved.shift()));
        }
        return moved;
    }

    /**
     * {@code travelling} is the set of ship ids moving together in this hop; attachments between them are kept.
     * {@code straddled} is handed to the rider capture.
     */
    public static Moved moveThroughPortal(ServerSubLevel sub, ServerLevel srcLevel, ServerLevel dstLevel, Vec3 destPos, Quaterniond rotation, @Nullable Velocity carried, Set<UUID> travelling, boolean straddled) {
        ServerSubLevelContainer srcContainer = SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer dstContainer = SubLevelContainer.getContainer(dstLevel);

        // Up front, before we destroy the source: skip a ship that is too tall or that the receiving dimension has no free plot for.
        String whyNot = whyNotMovable(sub, srcLevel, dstLevel);
        // The refusal reason is only logged; the caller gets null, the same result as a failed
        // load, and nothing has been changed yet.
        if (whyNot != null) {
            LOGGER.warn("[IPShipPortal] ship {} cannot be moved to {}: {}; it stays where it is", sub.getUniqueId(), dstLevel.dimension().location(), whyNot);
            return null;
        }

        if (srcContainer == null || dstContainer == null) {
            LOGGER.warn("[IPShipPortal] missing container src={} dst={}", srcContainer, dstContainer);
            return null;
        }

        // Every step from here up to the journal write reads the source ship, so they must all run
        // before removeSubLevel below. Ropes and springs receive the travelling set, which is how
        // links between ships in the same hop are kept.
        IPShipRopeCompat.breakAttachedRopes(srcLevel, sub, travelling);
        IPShipJoints.prepareSpringsForMove(srcLevel, sub, travelling);
        // The disassembled positions are kept so that the same assemblies can be rebuilt, offset
        // by the plot shift, in whichever level the ship ends up in.
        List<BlockPos> disassembled = IPShipCreateCompat.disassembleAssemblies(srcLevel, sub);
        IPShipCreateCompat.Glue glue = IPShipCreateCompat.captureGlue(srcLevel, sub); // before the plot data is saved
        // The snapshot supplies both the positions whose kinetic keys are stripped below and the
        // generator positions reactivated after loading.
        IPShipCreateCompat.KineticSnapshot kinetics = IPShipCreateCompat.collectKinetics(srcLevel, sub);
        // Riders, balloons and wires are captured while the source ship still exists.
        IPShipRiderCarry.Captured riders = IPShipRiderCarry.capture(srcLevel, sub, straddled);
        IPShipBalloonCompat.Captured balloons = IPShipBalloonCompat.capture(srcLevel, sub);
        IPShipWireCompat.Captured wires = IPShipWireCompat.capture(srcLevel, sub);

        // fullTag carries the plot, pose and optional world_bounds compounds that the rest of this
        // class edits.
        SubLevelData data = SubLevelSerializer.toData(sub, List.of());
        CompoundTag fullTag = data.fullTag();

        // Dropped before the copy below is taken, so the source restore never holds it either.
        stripKineticState(fullTag.getCompound("plot"), kinetics.kineticPositions());

        // This copy holds the original pose with kinetic keys already removed; restoreToSource
        // loads it if the destination load fails, so a cancelled move puts the ship back where it
        // was.
        CompoundTag preEditCopy = fullTag.copy();

        CompoundTag poseTag = fullTag.getCompound("pose");
        // oldPose is a separate copy because set and premul below change pose in place; the rope
        // strand mapping and the walker note need both the old and the new pose.
        Pose3d pose = SableNBTUtils.readPose3d(poseTag);
        Pose3d oldPose = new Pose3d(pose);
        pose.position().set(destPos.x, destPos.y, destPos.z);
        // The position is replaced outright, while the rotation is pre-multiplied onto the
        // existing orientation. A null rotation therefore keeps the ship's current heading.
        if (rotation != null) {
            pose.orientation().premul(rotation);
        }
        // Map the saved rope strands from the old pose to the new one before the pose is saved back.
        IPShipRopeCompat.mapSavedStrands(fullTag.getCompound("plot"), oldPose, pose, dstLevel);
        fullTag.put("pose", SableNBTUtils.writePose3d(pose));

        // Journal the record before the source is removed, so an interrupted move can be recovered.
        IPShipTeleportJournal.write(srcLevel.getServer(), data.uuid(), srcLevel.dimension().location(), dstLevel.dimension().location(), srcLevel.getMinBuildHeight(), data);

        // Records the move from the old pose to the new one; restoreToSource later records a move
        // from the original pose to itself if the ship is put back.
        IPWalkerCompat.noteMove(srcLevel, sub.getUniqueId(), oldPose, pose);

        // Remove the original before loading the copy.
        srcContainer.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        // Runs only after the source has been removed; the number of joint records dropped is used
        // only for the log line.
        int forgotten = IPPymCompat.forgetConstraintsOf(sub.getUniqueId());
        if (forgotten > 0) {
            LOGGER.info("[IPShipPortal] Pym: forgot {} joint record(s) of ship {} left in {}",
                forgotten, sub.getUniqueId(), srcLevel.dimension().location());
        }

        // loaded stays null both when reloadInDestination returns null and when it throws, and
        // both cases take the restore path below. A same-level move passes otherPlot, so the copy
        // lands on a plot other than the one its data names.
        Loaded loaded = null;
        try {
            loaded = reloadInDestination(srcLevel.getMinBuildHeight(), dstLevel, dstContainer, data, dstLevel == srcLevel);
        } catch (RuntimeException e) {
            // Fall through and restore the ship to the source.
            LOGGER.warn("[IPShipPortal] destination load threw for ship {}; restoring to source: {}", data.uuid(), e.toString());
        }

        if (loaded != null) {
            // Each replay uses the shift that tryLoad added to the plot coordinates, so captured
            // plot positions line up with the reloaded blocks.
            IPShipCreateCompat.replayGlue(dstLevel, glue, loaded.shift());
            IPShipCreateCompat.reassemble(dstLevel, disassembled, loaded.shift());
            IPShipCreateCompat.reactivateGenerators(dstLevel, kinetics.generatorPositions(), loaded.shift());
            IPShipBalloonCompat.restore(dstLevel, loaded.sub(), balloons, loaded.shift());
            IPShipWireCompat.restore(dstLevel, loaded.sub(), wires, loaded.shift());

            // Either stop the ship, or give it the carried velocity and carry the riders with it.
            Vec3 riderVelocity = Vec3.ZERO;
            // Riders get the carried linear velocity scaled by 0.05 and no angular part. For
            // example, a linear velocity of (20, 0, -10) gives the riders (1, 0, -0.5). With no
            // carried velocity, riders get zero.
            if (carried == null) {
                stopOnArrival(loaded.sub());
            }
            else {
                setVelocity(loaded.sub(), carried);
                riderVelocity = new Vec3(carried.linear().x(), carried.linear().y(), carried.linear().z()).scale(0.05);
            }
            IPShipRiderCarry.replay(srcLevel, dstLevel, loaded.sub(), loaded.shift(), riders, riderVelocity);

            // The journal record is removed only after the load and all replays have run, so an
            // interruption before this point leaves it in place.
            IPShipTeleportJournal.delete(srcLevel.getServer(), data.uuid());
            return new Moved(loaded.sub(), loaded.shift());
        }

        // Destination load failed: cancel the move and put the original back in place.
        if (restoreToSource(srcLevel, srcContainer, preEditCopy, data.uuid(), disassembled, glue, kinetics, riders, balloons, wires)) {
            // The record is dropped once the ship is back in the source level; when the restore
            // also fails, the record stays for recovery at the next start.
            IPShipTeleportJournal.delete(srcLevel.getServer(), data.uuid());
        }
        else {
            LOGGER.warn("[IPShipPortal] destination load AND source restore failed for ship {}; left in journal for recovery on next start", data.uuid());
        }
        // Null is returned both when the ship was restored to the source and when it was left in
        // the journal.
        return null;
    }

    /**
     * Null if the ship can move to {@code dstLevel} right now; otherwise a short reason. Checked up front, before the
     * source sub-level is destroyed, so a refused move leaves the ship untouched.
     */
    @Nullable
    public static String whyNotMovable(ServerSubLevel sub, ServerLevel srcLevel, ServerLevel dstLevel) {
        ServerSubLevelContainer srcContainer = SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer dstContainer = SubLevelContainer.getContainer(dstLevel);
        // A missing container is reported by naming whichever level lacks one, checking the source
        // first.
        if (srcContainer == null || dstContainer == null) {
            return "no ship container in " + (srcContainer == null ? srcLevel : dstLevel).dimension().location();
        }

        // Height check: counts how many 16-block sections lie between the plot's top and bottom,
        // measured from the source floor. For example, with srcMinY -64, minY 0 and maxY 100 the
        // count is (164>>4) - (64>>4) = 10 - 4 = 6, so the move is refused only if the destination
        // has 6 or fewer sections. An empty plot skips this check.
        BoundingBox3ic bb = sub.getPlot().getBoundingBox();
        if (bb != BoundingBox3i.EMPTY) {
            int srcMinY = srcLevel.getMinBuildHeight();
            int usedSections = ((bb.maxY() - srcMinY) >> 4) - ((bb.minY() - srcMinY) >> 4);
            if (usedSections >= dstLevel.getSectionsCount()) {
                return "it is too tall for " + dstLevel.dimension().location();
            }
        }

        // The ship's plot position relative to the container origin is the preferred plot.
        int lx = sub.getPlot().plotPos.x - srcContainer.getOrigin().x;
        int lz = sub.getPlot().plotPos.z - srcContainer.getOrigin().y;
        // Only whether a free plot exists matters here; the plot found is not kept, and tryLoad
        // searches again when loading.
        int[] plot = findFreePlot(dstContainer, lx, lz);
        if (plot == null) {
            return "the ship container of " + dstLevel.dimension().location() + " has no free plot";
        }
        return null;
    }

    /**
     * Pushes a ship back out of the portal along {@code outward}: any velocity component into the portal is
     * cancelled, {@code speed} is added outward, and the ship's spin is stopped.
     */
    public static void pushBackOutOfPortal(ServerSubLevel sub, Vec3 outward, double speed) {
        // current is the velocity along the outward direction, and only a negative (inward) part
        // of it is cancelled before speed is added. For example, with v = (0,0,-3), outward
        // (0,0,2) normalized to (0,0,1) and speed 0.5, current is -3, delta is 3.5 and the ship
        // leaves at (0,0,0.5). A ship already moving outward at 2 gets delta 0.5 and leaves at
        // 2.5. Adding the negated angular velocity brings the spin to zero.
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            // A sub-level with no rigid body is left unchanged.
            if (handle == null) {
                return;
            }
            Vec3 d = outward.normalize();
            Vector3d v = handle.getLinearVelocity(new Vector3d());
            double current = v.x * d.x + v.y * d.y + v.z * d.z;
            double delta = Math.max(0, -current) + speed;
            Vector3d omega = handle.getAngularVelocity(new Vector3d());
            handle.addLinearAndAngularVelocity(new Vector3d(d.x * delta, d.y * delta, d.z * delta), omega.negate(new Vector3d()));
        }
        catch (Throwable t) {
            LOGGER.warn("[IPShipPortal] could not push ship {} back out of the portal: {}", sub.getUniqueId(), t.toString());
        }
    }

    /** Cancels the ship's linear and angular velocity. */
    private static void stopOnArrival(ServerSubLevel sub) {
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) {
                return;
            }
            // Adding the negation of each velocity just read leaves both the linear and the
            // angular velocity at zero.
            Vector3d v = handle.getLinearVelocity(new Vector3d());
            Vector3d w = handle.getAngularVelocity(new Vector3d());
            handle.addLinearAndAngularVelocity(v.negate(new Vector3d()), w.negate(new Vector3d()));
            LOGGER.debug("[IPShipPortal] ship brought to rest on arrival");
        }
        catch (Throwable t) {
            LOGGER.warn("[IPShipPortal] could not damp arrival velocity: {}", t.toString());
        }
    }

    /** Add the velocity change that sets the ship's velocity to the given values. */
    private static void setVelocity(ServerSubLevel sub, Velocity target) {
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) {
                return;
            }
            Vector3d v = handle.getLinearVelocity(new Vector3d());
            Vector3d w = handle.getAngularVelocity(new Vector3d());
            // Adding target minus current gives the target. For example, a current linear velocity
            // of (1,2,0) and a target of (4,0,0) add (3,-2,0). The record's vectors are copied
            // into new ones first, so sub never changes the caller's Velocity.
            handle.addLinearAndAngularVelocity(new Vector3d(target.linear()).sub(v), new Vector3d(target.angular()).sub(w));
        }
        catch (Throwable t) {
            LOGGER.warn("[IPShipPortal] could not carry the ship's velocity through the portal: {}", t.toString());
        }
    }

    /** The ship's linear velocity scaled by 0.05, or zero if it is removed, has no body or the read fails. */
    private static Vec3 arrivalVelocity(ServerSubLevel sub) {
        try {
            // Used only by restoreToSource, to give the riders the restored ship's own velocity
            // rather than a carried one.
            if (sub.isRemoved()) { return Vec3.ZERO; }
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) { return Vec3.ZERO; }
            Vector3d lin = handle.getLinearVelocity(new Vector3d());
            return new Vec3(lin.x, lin.y, lin.z).scale(0.05);
        }
        catch (Throwable t) { return Vec3.ZERO; }
    }

    /**
     * Loads preEditCopy back into the source level and replays the captured state there. Returns
     * false when the copy does not parse, when the load throws or when it returns null, and true
     * once the ship and its attachments are back. Each replay and the joint shift use the shift
     * reported by the load, because the ship can land on a plot other than the one it came from.
     */
    private static boolean restoreToSource(ServerLevel srcLevel, ServerSubLevelContainer srcContainer, CompoundTag preEditCopy, UUID shipId, List<BlockPos> disassembled, IPShipCreateCompat.Glue glue, IPShipCreateCompat.KineticSnapshot kinetics, IPShipRiderCarry.Captured riders, IPShipBalloonCompat.Captured balloons, IPShipWireCompat.Captured wires) {
        SubLevelData data = SubLevelSerializer.fromData(preEditCopy);
        if (data == null) {
            return false;
        }
        Loaded loaded;
        try {
            // The four-argument overload leaves otherPlot false, so the ship's saved plot is tried
            // first.
            loaded = reloadInDestination(srcLevel.getMinBuildHeight(), srcLevel, srcContainer, data);
        }
        catch (RuntimeException e) {
            LOGGER.warn("[IPShipPortal] source restore threw for ship {}: {}", shipId, e.toString());
            return false;
        }
        if (loaded == null) {
            return false;
        }
        IPShipCreateCompat.replayGlue(srcLevel, glue, loaded.shift());
        IPShipCreateCompat.reassemble(srcLevel, disassembled, loaded.shift());
        IPShipCreateCompat.reactivateGenerators(srcLevel, kinetics.generatorPositions(), loaded.shift());
        IPShipBalloonCompat.restore(srcLevel, loaded.sub(), balloons, loaded.shift());
        IPShipWireCompat.restore(srcLevel, loaded.sub(), wires, loaded.shift());

        // The ship is back at its original pose.
        Pose3d restoredPose = SableNBTUtils.readPose3d(preEditCopy.getCompound("pose"));
        // Both poses passed are the restored pose, so the walker record shows no net move.
        IPWalkerCompat.noteMove(srcLevel, shipId, restoredPose, restoredPose);
        // Joints are shifted here because the single-ship moveThroughPortal overload shifts joints
        // only when it gets a non-null result, and a restored ship yields null.
        IPShipJoints.shiftLoadedJoints(srcLevel, Map.of(shipId, loaded.shift()));

        // The riders are put back onto the restored ship.
        IPShipRiderCarry.replay(srcLevel, srcLevel, loaded.sub(), loaded.shift(), riders, arrivalVelocity(loaded.sub()));

        LOGGER.info("[IPShipPortal] destination load failed; ship {} restored to source (move cancelled)", shipId);
        return true;
    }

    /**
     * Load serialized plot data into {@code dstLevel}, shifting its plot and block coordinates so the ship lands in a
     * free plot there and its sections fit the destination's height range.
     */
    public static Loaded reloadInDestination(int srcMinY, ServerLevel dstLevel, ServerSubLevelContainer dstContainer, SubLevelData data) {
        // With otherPlot false, the plot named in the data is used whenever it is free.
        return reloadInDestination(srcMinY, dstLevel, dstContainer, data, false);
    }

    /**
     * With {@code otherPlot} set, the ship lands on a free plot other than the one its data names, as needed when
     * it moves within the same level.
     */
    public static Loaded reloadInDestination(int srcMinY, ServerLevel dstLevel, ServerSubLevelContainer dstContainer, SubLevelData data, boolean otherPlot) {
        // The block count and mass are logged only for a successful load.
        Loaded loaded = tryLoad(srcMinY, dstLevel, dstContainer, data, otherPlot);
        if (loaded != null) {
            logLoadedPhysics(dstLevel, loaded.sub());
        }
        return loaded;
    }

    /**
     * Logs the number of non-air blocks in the loaded ship's plot and its mass.
     */
    private static void logLoadedPhysics(ServerLevel dstLevel, ServerSubLevel sub) {
        // Reads every block in the plot box, inclusive of both ends, so the cost grows with box
        // volume; a box from 0 to 9 on each axis means 1000 block lookups.
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        if (box == BoundingBox3i.EMPTY) {
            LOGGER.warn("[IPShipPortal] plot bounds empty after load for ship {}", sub.getUniqueId());
            return;
        }
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        int solid = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (!dstLevel.getBlockState(m.set(x, y, z)).isAir()) {
                        solid++;
                    }
                }
            }
        }
        LOGGER.info("[IPShipPortal] loaded ship {} ({} blocks, mass {}, massInvalid={})",
            sub.getUniqueId(), solid, String.format("%.1f", sub.getMassTracker().getMass()), sub.getMassTracker().isInvalid());
    }


    /**
     * Edits data.fullTag() in place to fit the destination, then parses and loads it. Returns null
     * with no ship left loaded when the ship is too tall, no plot is free, the edited tag fails to
     * parse, fullyLoad returns null, or the load guard finds that the ship did not land whole.
     */
    @Nullable
    private static Loaded tryLoad(int srcMinY, ServerLevel dstLevel, ServerSubLevelContainer dstContainer, SubLevelData data, boolean otherPlot) {
        CompoundTag fullTag = data.fullTag();
        CompoundTag plotTag = fullTag.getCompound("plot");
        int origPlotX = plotTag.getInt("plot_x");
        int origPlotZ = plotTag.getInt("plot_z");

        // Refuse a ship taller than the destination world.
        int[] sectionRange = usedSectionIndexRange(plotTag);
        // sectionRange is null when no numeric section key exists; the height check and the
        // clamping below are then skipped.
        int dstSections = dstLevel.getSectionsCount();
        if (sectionRange != null && (sectionRange[1] - sectionRange[0] >= dstSections)) {
            LOGGER.warn("[IPShipPortal] ship {} is too tall for {}; aborting move so it stays where it is", data.uuid(), dstLevel.dimension().location());
            return null;
        }

        // myPlot is an {x, z} pair in the container's plot grid.
        int[] myPlot = otherPlot ? findFreePlotOtherThan(dstContainer, origPlotX, origPlotZ) : findFreePlot(dstContainer, origPlotX, origPlotZ);
        if (myPlot == null) {
            LOGGER.warn("[IPShipPortal] destination container has no free plot; aborting move for {}", data.uuid());
            return null;
        }

        // Block / chunk coordinates live inside the plot, so scale the plot delta to block units.
        int logRegionSize = dstContainer.getLogPlotSize() + 4;
        // The log plot size counts chunks, and the extra 4 turns chunks into blocks, so the result
        // is a shift in blocks. For example, a log plot size of 6 and a move from plot x 3 to plot
        // x 5 give (5-3) << 10 = 2048 blocks.
        int shiftX = (myPlot[0] - origPlotX) << logRegionSize;
        int shiftZ = (myPlot[1] - origPlotZ) << logRegionSize;

        // Re-index the sections by the difference of the build-height floors, clamped so every used section stays
        // inside the destination's section range; the block shift is whatever remains after that.
        int dstMinY = dstLevel.getMinBuildHeight();
        // For example, srcMinY 0 and dstMinY -64 give sectionShift (0+64)>>4 = 4 and dy = -64 + 64
        // = 0, so sections move up four indices while block y stays the same. If the used range
        // were 0..20 with 24 destination sections, 20+4 = 24 is out of range, so sectionShift
        // becomes 24-1-20 = 3 and dy becomes -64+48 = -16.
        int sectionShift = (srcMinY - dstMinY) >> 4;
        // The earlier height check keeps the span below dstSections, so the upper clamp can never
        // push the lowest section below zero.
        if (sectionRange != null) {
            if (sectionRange[0] + sectionShift < 0) {
                sectionShift = -sectionRange[0];
            }
            if (sectionRange[1] + sectionShift >= dstSections) {
                sectionShift = dstSections - 1 - sectionRange[1];
            }
        }
        int dy = dstMinY - srcMinY + (sectionShift << 4);

        // plot_x and plot_z are rewritten only when the plot changed, while the coordinate offsets
        // below also run when only dy is non-zero.
        if (shiftX != 0 || shiftZ != 0) {
            plotTag.putInt("plot_x", myPlot[0]);
            plotTag.putInt("plot_z", myPlot[1]);
        }
        if (sectionShift != 0) {
            rekeySections(plotTag, sectionShift);
        }
        // min_section_y is set for every load, even when sectionShift is zero.
        keySectionsForDestination(plotTag, dstLevel);
        if (shiftX != 0 || dy != 0 || shiftZ != 0) {
            offsetPlotCoordinates(plotTag, shiftX, dy, shiftZ);
            // Rope anchors saved in the plot move with their blocks.
            IPShipRopeCompat.shiftSavedAnchors(plotTag, data.uuid(), new net.minecraft.core.BlockPos(shiftX, dy, shiftZ), dstLevel);

            Pose3d pose = SableNBTUtils.readPose3d(fullTag.getCompound("pose"));
            // The rotation point gets the same block shift as the plot contents, so it stays on
            // the same block of the ship; the pose position, already set by the caller, is not
            // changed.
            pose.rotationPoint().add(shiftX, dy, shiftZ);
            fullTag.put("pose", SableNBTUtils.writePose3d(pose));
        }
        // world_bounds is rebuilt on every load, after the pose is final.
        refreshWorldBounds(fullTag);

        // The edited tag is parsed into a new SubLevelData, and only that object is loaded; data
        // is still used for its uuid in the log lines.
        SubLevelData edited = SubLevelSerializer.fromData(fullTag);
        if (edited == null) {
            LOGGER.warn("[IPShipPortal] edited ship data for {} failed to parse; aborting move", data.uuid());
            return null;
        }
        LOGGER.info("[IPShipPortal] loading ship {} into {}: plot ({},{}) -> ({},{}), section shift {}, block shift ({}, {}, {})",
            data.uuid(), dstLevel.dimension().location(),
            origPlotX, origPlotZ, myPlot[0], myPlot[1],
            sectionShift, shiftX, dy, shiftZ);

        if (READ_PLOT_BEFORE_LOAD) {
            readPlotChunks(dstLevel, dstContainer, plotTag, myPlot);
        }

        ServerSubLevel sub = SubLevelSerializer.fullyLoad(dstLevel, edited);
        if (sub == null) {
            return null;
        }
        // A ship that did not land whole is removed again and the move fails.
        if (!IPShipLoadGuard.landedWhole(sub, plotTag)) {
            // The rejected copy is removed from the destination container, leaving the caller to
            // restore from its own saved tag.
            dstContainer.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
            return null;
        }
        // The shift returned is exactly what was added to block-entity, tick and Controller
        // coordinates and to the rotation point.
        return new Loaded(sub, new BlockPos(shiftX, dy, shiftZ));
    }

    /**
     * Returns {min, max} over all numeric section keys of every chunk, skipping keys that do not
     * parse as integers, or null when there are none. For keys 2, 5 and -1 it returns {-1, 5}.
     */
    @Nullable
    private static int[] usedSectionIndexRange(CompoundTag plotTag) {
        CompoundTag chunksTag = plotTag.getCompound("chunks");
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (String key : chunksTag.getAllKeys()) {
            CompoundTag sectionsTag = chunksTag.getCompound(key).getCompound("sections");
            for (String sectionKey : sectionsTag.getAllKeys()) {
                int idx;
                try {
                    idx = Integer.parseInt(sectionKey);
                }
                catch (NumberFormatException e) {
                    continue;
                }
                min = Math.min(min, idx);
                max = Math.max(max, idx);
            }
        }
        return min == Integer.MAX_VALUE ? null : new int[]{min, max};
    }

    /**
     * Adds {@code sectionShift} to every numeric section key; other keys are kept as they are.
     */
    private static void rekeySections(CompoundTag plotTag, int sectionShift) {
        CompoundTag chunksTag = plotTag.getCompound("chunks");
        for (String chunkKey : chunksTag.getAllKeys()) {
            CompoundTag chunkTag = chunksTag.getCompound(chunkKey);
            CompoundTag sectionsTag = chunkTag.getCompound("sections");

            // A fresh compound is built because renaming in place could collide: with a shift of
            // +1, key 3 would become 4 while the old 4 has not yet moved.
            CompoundTag newSectionsTag = new CompoundTag();
            for (String sectionKey : sectionsTag.getAllKeys()) {
                String newKey;
                try {
                    newKey = String.valueOf(Integer.parseInt(sectionKey) + sectionShift);
                }
                catch (NumberFormatException e) {
                    newKey = sectionKey;
                }
                newSectionsTag.put(newKey, sectionsTag.get(sectionKey));
            }
            chunkTag.put("sections", newSectionsTag);
        }
    }

    /**
     * Debug switch: -Dip_aeronautics.debug.keepMinSectionY=true leaves min_section_y as saved.
     */
    private static final boolean DEBUG_KEEP_MIN_SECTION =
        Boolean.getBoolean("ip_aeronautics.debug.keepMinSectionY");

    /**
     * Sets the saved min_section_y to the destination's minimum section, unless the debug switch keeps it.
     */
    private static void keySectionsForDestination(CompoundTag plotTag, ServerLevel dstLevel) {
        // Plots without an int min_section_y are left unchanged.
        if (!plotTag.contains("min_section_y", Tag.TAG_INT)) { return; }
        if (DEBUG_KEEP_MIN_SECTION) {
            LOGGER.info("[IPShipPortal] test switch: min_section_y left as saved ({})",
                plotTag.getInt("min_section_y"));
            return;
        }
        plotTag.putInt("min_section_y", dstLevel.getMinSection());
    }

    /**
     * Re-centres world_bounds on the new pose position, as a cube sized by the old box's half diagonal plus one block.
     */
    private static void refreshWorldBounds(CompoundTag fullTag) {
        if (!fullTag.contains("world_bounds", Tag.TAG_COMPOUND)) {
            return;
        }

        BoundingBox3d old = SableNBTUtils.readBoundingBox(fullTag.getCompound("world_bounds"));
        Pose3d pose = SableNBTUtils.readPose3d(fullTag.getCompound("pose"));
        // ex is half the old box's diagonal plus one, so the cube's size does not depend on the
        // new orientation. For example, an old box of 4×3×12 has a diagonal of 13, which gives ex
        // 7.5 and a 15-block cube around the position.
        double ex = 0.5 * Math.sqrt(
            (old.maxX - old.minX) * (old.maxX - old.minX)
                + (old.maxY - old.minY) * (old.maxY - old.minY)
                + (old.maxZ - old.minZ) * (old.maxZ - old.minZ)
        ) + 1.0;
        Vector3d c = pose.position();

        fullTag.put("world_bounds", SableNBTUtils.writeBoundingBox(new BoundingBox3d(
            c.x - ex, c.y - ex, c.z - ex,
            c.x + ex, c.y + ex, c.z + ex
        )));
    }

    /**
     * Keys of Create's kinetic state, removed from kinetic block entities so their networks rebuild on arrival.
     */
    private static final String[] KINETIC_KEYS = {"Speed", "Source", "Network", "NeedsSpeedUpdate"};

    /**
     * Removes the kinetic keys from the block entities at {@code kineticPositions} and from their nested compounds
     * that carry kinetic state.
     */
    private static void stripKineticState(CompoundTag plotTag, java.util.Set<Long> kineticPositions) {
        // Called before any offset is applied, so the positions are still the source's plot
        // coordinates.
        if (kineticPositions.isEmpty()) {
            return;
        }
        int touched = 0;
        CompoundTag chunksTag = plotTag.getCompound("chunks");
        for (String chunkKey : chunksTag.getAllKeys()) {
            ListTag blockEntities = chunksTag.getCompound(chunkKey).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag be = blockEntities.getCompound(i);
                // Block-entity x, y and z are packed with BlockPos.asLong so they can be matched
                // against the Long positions in the set.
                long pos = BlockPos.asLong(be.getInt("x"), be.getInt("y"), be.getInt("z"));
                if (kineticPositions.contains(pos)) {
                    for (String key : KINETIC_KEYS) {
                        be.remove(key);
                    }
                    // Nested compounds holding Speed plus Source or Network are stripped too.
                    for (String childKey : be.getAllKeys()) {
                        if (be.get(childKey) instanceof CompoundTag child
                            && child.contains("Speed")
                            && (child.contains("Source")
                                || child.contains("Network"))) {
                            for (String key : KINETIC_KEYS) {
                                child.remove(key);
                            }
                        }
                    }
                    touched++;
                }
            }
        }
        LOGGER.debug("[IPShipPortal] stripped kinetic state from {} block entit(ies) so networks rebuild cold",
            touched);
    }

    /**
     * A ship record holds block-entity and tick positions in plot coordinates. Sections are re-keyed by
     * {@link #rekeySections}; this moves these positions, and any three-element {@code Controller} position, by the
     * block shift.
     */
    private static void offsetPlotCoordinates(CompoundTag plotTag, int blockShiftX, int blockShiftY, int blockShiftZ) {
        // Chunk keys are local to the plot, as readPlotChunks shows by adding the plot origin, so
        // they stay as they are when the plot moves; only the entries inside each chunk are
        // offset.
        CompoundTag chunksTag = plotTag.getCompound("chunks");
        for (String chunkKey : chunksTag.getAllKeys()) {
            CompoundTag chunkTag = chunksTag.getCompound(chunkKey);
            offsetCoordinateList(chunkTag.getList("block_entities", Tag.TAG_COMPOUND), blockShiftX, blockShiftY, blockShiftZ);
            offsetCoordinateList(chunkTag.getList("block_ticks", Tag.TAG_COMPOUND), blockShiftX, blockShiftY, blockShiftZ);
            offsetCoordinateList(chunkTag.getList("fluid_ticks", Tag.TAG_COMPOUND), blockShiftX, blockShiftY, blockShiftZ);
        }
    }

    /**
     * Each axis is offset only when the entry holds it as an int, and Controller only when it is a
     * three-int array, so other entries pass through unchanged. For example, a block entity at
     * (10, 64, 3) with shift (2048, -16, 0) ends at (2058, 48, 3).
     */
    private static void offsetCoordinateList(ListTag list, int blockShiftX, int blockShiftY, int blockShiftZ) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.contains("x", Tag.TAG_INT)) {
                entry.putInt("x", entry.getInt("x") + blockShiftX);
            }
            if (entry.contains("y", Tag.TAG_INT)) {
                entry.putInt("y", entry.getInt("y") + blockShiftY);
            }
            if (entry.contains("z", Tag.TAG_INT)) {
                entry.putInt("z", entry.getInt("z") + blockShiftZ);
            }
            if (entry.contains("Controller", Tag.TAG_INT_ARRAY)) {
                int[] controller = entry.getIntArray("Controller");
                if (controller.length == 3) {
                    entry.putIntArray("Controller", new int[]{
                        controller[0] + blockShiftX,
                        controller[1] + blockShiftY,
                        controller[2] + blockShiftZ
                    });
                }
            }
        }
    }

    /**
     * Debug switch: -Dip_aeronautics.debug.readPlotBeforeLoad=true logs the block at the bottom corner of each
     * destination plot chunk before the ship is loaded.
     */
    private static final boolean READ_PLOT_BEFORE_LOAD =
        Boolean.getBoolean("ip_aeronautics.debug.readPlotBeforeLoad");

    /**
     * Each saved chunk key is turned into destination chunk coordinates by adding plot and origin
     * in chunk units. For example, with log plot size 6, plot x 5, origin x 0 and local chunk x 2,
     * chunkX = (5<<6)+2 = 322, and the probe sits at block x 5152 on the destination floor.
     */
    private static void readPlotChunks(ServerLevel dstLevel, ServerSubLevelContainer dstContainer,
                                       CompoundTag plotTag, int[] myPlot) {
        int logPlotSize = dstContainer.getLogPlotSize();
        int originX = dstContainer.getOrigin().x();
        int originZ = dstContainer.getOrigin().y();
        CompoundTag chunksTag = plotTag.getCompound("chunks");
        for (String key : chunksTag.getAllKeys()) {
            long packed = Long.parseLong(key);
            int chunkX = ((myPlot[0] + originX) << logPlotSize) + ChunkPos.getX(packed);
            int chunkZ = ((myPlot[1] + originZ) << logPlotSize) + ChunkPos.getZ(packed);
            net.minecraft.core.BlockPos probe = new net.minecraft.core.BlockPos(
                (chunkX << 4), dstLevel.getMinBuildHeight(), (chunkZ << 4));
            LOGGER.info("[IPShipPortal] test: looked up {} before loading: {}",
                probe.toShortString(), dstLevel.getBlockState(probe));
        }
    }

    /** First free plot other than ({@code avoidX}, {@code avoidZ}). */
    private static int[] findFreePlotOtherThan(ServerSubLevelContainer container, int avoidX, int avoidZ) {
        // Scans row by row, with z outer and x inner, so the first free plot in that order wins;
        // the result is null when every plot except the avoided one is taken. A log side length of
        // 3 gives an 8×8 grid.
        BitSet occupancy = container.getOccupancy();
        int side = 1 << container.getLogSideLength();
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                if (x != avoidX || z != avoidZ) {
                    if (isPlotFree(container, occupancy, side, x, z)) { return new int[]{x, z}; }
                }
            }
        }
        return null;
    }

    /** First free plot, preferring {@code preferredX/Z} when it is open. */
    private static int[] findFreePlot(ServerSubLevelContainer container, int preferredX, int preferredZ) {
        BitSet occupancy = container.getOccupancy();
        int side = 1 << container.getLogSideLength();

        // The preferred plot can lie outside the grid; isPlotFree then reports it as not free, and
        // the full scan takes over.
        if (isPlotFree(container, occupancy, side, preferredX, preferredZ)) {
            return new int[]{preferredX, preferredZ};
        }
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                if (isPlotFree(container, occupancy, side, x, z)) {
                    return new int[]{x, z};
                }
            }
        }
        return null;
    }

    /**
     * Coordinates outside the grid count as occupied, so getIndex is called only for plots inside
     * the side×side grid.
     */
    private static boolean isPlotFree(ServerSubLevelContainer container, BitSet occupancy, int side, int x, int z) {
        if (x < 0 || x >= side || z < 0 || z >= side) {
            return false;
        }
        return !occupancy.get(container.getIndex(x, z));
    }

    /** The freshly-loaded copy and the block shift its coordinates were offset by. */
    public record Loaded(ServerSubLevel sub, BlockPos shift) {}
}
