/*
 * Moves Create machinery along with a plotted sub-level. Before the move, callers disassemble
 * running bearings and actuators, capture and remove super and honey glue, and snapshot kinetic
 * block positions from the plot's loaded chunks. After the move, the post-move calls take those
 * results and act at the old positions plus a shift: they replay the glue, reassemble the bearings
 * and re-propagate rotation from the generators. Each public method checks that the mod is loaded,
 * delegates to Impl, and turns any Throwable into a warning plus an empty or false result, so no
 * step here can abort the move.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Create (and Simulated honey glue) compatibility for moving plotted sub-levels. Every direct
 * reference to Create or Simulated classes is kept inside nested classes that are only reached
 * when the corresponding mod is loaded; failures are logged and fall back to no-op results.
 */
public final class IPShipCreateCompat {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once at class initialisation. Every public entry point returns its empty result when
     * this is false, so Impl is only reached when Create is loaded.
     */
    private static final boolean CREATE_LOADED = ModList.get().isLoaded("create");
    /**
     * Only consulted inside Impl.captureGlue, which is itself reached only with Create loaded, so
     * honey glue is captured only when both mods are present.
     */
    private static final boolean SIMULATED_LOADED = ModList.get().isLoaded("simulated");

    private IPShipCreateCompat() {}

    /**
     * Disassembles running contraptions on the plot; returns the positions of the bearings that
     * should be reassembled after the move.
     */
    public static List<BlockPos> disassembleAssemblies(ServerLevel level, ServerSubLevel sub) {
        // Catching Throwable rather than Exception also covers errors such as class linkage
        // failures. The caller then simply gets no bearings to reassemble.
        if (!CREATE_LOADED) return List.of();
        try {
            return Impl.disassembleAssemblies(level, sub);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: disassemble failed: {}", e.toString());
            return List.of();
        }
    }

    /**
     * Super glue and honey glue bounding boxes captured from the plot's loaded chunks.
     */
    public record Glue(List<AABB> superGlue, List<AABB> honeyGlue) {
        /**
         * Shared value for a capture that found nothing or failed; isEmpty is true for it, so
         * replayGlue returns immediately.
         */
        public static final Glue NONE = new Glue(List.of(), List.of());

        public boolean isEmpty() {
            return superGlue.isEmpty() && honeyGlue.isEmpty();
        }
    }

    /** Collects AND REMOVES the plot's glue entities. Empty when Create is absent. */
    public static Glue captureGlue(ServerLevel level, ServerSubLevel sub) {
        if (!CREATE_LOADED) return Glue.NONE;
        try {
            return Impl.captureGlue(level, sub);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: glue capture failed: {}", e.toString());
            return Glue.NONE;
        }
    }

    /** Replays captured glue offset by {@code shift} in {@code level}. No-op if no Create. */
    public static void replayGlue(ServerLevel level, Glue glue, BlockPos shift) {
        // An empty Glue skips Impl entirely, so plots without glue produce no log line on replay.
        if (!CREATE_LOADED || glue.isEmpty()) return;
        try {
            Impl.replayGlue(level, glue, shift);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: glue replay failed: {}", e.toString());
        }
    }

    /** Reassembles the disassembled bearings at their {@code shift}-offset positions. */
    public static void reassemble(ServerLevel level, List<BlockPos> bearingPositions, BlockPos shift) {
        if (!CREATE_LOADED || bearingPositions.isEmpty()) return;
        try {
            Impl.reassemble(level, bearingPositions, shift);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: reassemble failed: {}", e.toString());
        }
    }

    /**
     * The plot's packed kinetic block entity positions and the subset of them that are generators.
     */
    public record KineticSnapshot(Set<Long> kineticPositions, Set<Long> generatorPositions) {
        /**
         * Returned when Create is absent or collection throws. Its sets come from Set.of and are
         * immutable, so callers must not add to them.
         */
        public static final KineticSnapshot EMPTY = new KineticSnapshot(Set.of(), Set.of());
    }

    /** Snapshots the plot's kinetic block entities. Empty when Create is absent. */
    public static KineticSnapshot collectKinetics(ServerLevel level, ServerSubLevel sub) {
        if (!CREATE_LOADED) return KineticSnapshot.EMPTY;
        try {
            return Impl.collectKinetics(level, sub);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: kinetic collect failed: {}", e.toString());
            return KineticSnapshot.EMPTY;
        }
    }

    /** Re-propagates rotation from the generators at their {@code shift}-offset positions. */
    public static void reactivateGenerators(ServerLevel level, Set<Long> generatorPositions, BlockPos shift) {
        if (!CREATE_LOADED || generatorPositions.isEmpty()) return;
        try {
            Impl.reactivateGenerators(level, generatorPositions, shift);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: generator reactivation failed: {}", e.toString());
        }
    }

    /**
     * Seats {@code rider} on the Create seat at {@code seatPos} in {@code level}. True iff seated.
     * No-op if the seat is occupied or the block is not a seat.
     */
    public static boolean sitDown(ServerLevel level, BlockPos seatPos, Entity rider) {
        // False means any of these alike: Create is absent, an error was thrown, or Impl refused
        // or failed to seat the rider.
        if (!CREATE_LOADED) return false;
        try {
            return Impl.sitDown(level, seatPos, rider);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: sitDown failed at {}: {}", seatPos, e.toString());
            return false;
        }
    }

    /**
     * True if {@code entity} is riding a Create train (its root vehicle is a
     * {@link CarriageContraptionEntity}).
     */
    public static boolean isOnTrain(Entity entity) {
        if (!CREATE_LOADED) return false;
        try {
            return Impl.isOnTrain(entity);
        } catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] create: train check failed for {}: {}", entity, e.toString());
            return false;
        }
    }

    /**
     * Holds the direct references to Create classes. It is only entered from the guarded outer
     * methods and from HoneyGlue.
     */
    private static final class Impl {

        static boolean isOnTrain(Entity entity) {
            return entity.getRootVehicle() instanceof CarriageContraptionEntity;
        }

        /**
         * Visits only the chunks the plot reports as loaded, fetching each from the level by its x
         * and z. The list holds every block entity of those chunks in iteration order.
         */
        private static List<BlockEntity> blockEntitiesOf(ServerLevel level, ServerSubLevel sub) {
            List<BlockEntity> result = new ArrayList<>();
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                LevelChunk chunk = level.getChunk(holder.getPos().x, holder.getPos().z);
                result.addAll(chunk.getBlockEntities().values());
            }
            return result;
        }

        /**
         * A mechanical bearing is disassembled when it is running or still holds a moved
         * contraption. A clockwork bearing is disassembled and queued whenever it is running. A
         * linear actuator is stopped but never queued, so it stays disassembled after the move.
         * Each block entity gets its own try, so one failing machine does not stop the rest. The
         * returned positions are pre-move.
         */
        static List<BlockPos> disassembleAssemblies(ServerLevel level, ServerSubLevel sub) {
            List<BlockPos> toReassemble = new ArrayList<>();
            for (BlockEntity be : blockEntitiesOf(level, sub)) {
                try {
                    if (be instanceof MechanicalBearingBlockEntity bearing) {
                        // Read before disassemble so that the queueing decision below uses the
                        // state from before the call.
                        boolean wasRunning = bearing.isRunning();
                        if (wasRunning || bearing.getMovedContraption() != null) {
                            bearing.disassemble();
                            // Only reassemble bearings that were running and are now disassembled.
                            if (wasRunning && bearing.getMovedContraption() == null) {
                                toReassemble.add(be.getBlockPos());
                            }
                        }
                    } else if (be instanceof ClockworkBearingBlockEntity clockwork) {
                        if (clockwork.isRunning()) {
                            clockwork.disassemble();
                            // Queued without checking the contraption afterwards, unlike the
                            // mechanical bearing branch above.
                            toReassemble.add(be.getBlockPos());
                        }
                    } else if (be instanceof LinearActuatorBlockEntity actuator) {
                        if (actuator.running) actuator.disassemble();
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("[IPShipPortal] create: failed to disassemble {}: {}",
                        be.getBlockPos(), e.toString());
                }
            }
            if (!toReassemble.isEmpty()) {
                LOGGER.debug("[IPShipPortal] create: disassembled {} running contraption(s) pre-move",
                    toReassemble.size());
            }
            return toReassemble;
        }

        /**
         * Each super glue entity is discarded right after its box is recorded, so after this call
         * the returned boxes are the only record of that glue. The boxes keep their pre-move world
         * coordinates; replayGlue adds the shift later.
         */
        static Glue captureGlue(ServerLevel level, ServerSubLevel sub) {
            List<AABB> superGlue = new ArrayList<>();
            for (SuperGlueEntity glue : inPlotChunks(level, sub, SuperGlueEntity.class)) {
                superGlue.add(glue.getBoundingBox());
                glue.discard();
            }
            // Without Simulated this list is empty, while the result may still carry super glue.
            List<AABB> honeyGlue = List.of();
            try {
                honeyGlue = SIMULATED_LOADED ? HoneyGlue.capture(level, sub) : List.of();
            } catch (Throwable e) {
                LOGGER.warn("[IPShipPortal] create: honey glue capture failed: {}", e.toString());
            }
            // Both lists empty yields the shared NONE, so replay becomes a no-op.
            return (superGlue.isEmpty() && honeyGlue.isEmpty())
                ? Glue.NONE : new Glue(superGlue, honeyGlue);
        }

        static void replayGlue(ServerLevel level, Glue glue, BlockPos shift) {
            for (AABB box : glue.superGlue()) {
                // The box is moved by the integer shift before spawning. For example, a box from
                // (0,64,0) to (1,65,2) with a shift of (100,0,-5) becomes (100,64,-5) to
                // (101,65,-3).
                level.addFreshEntity(new SuperGlueEntity(level, box.move(shift.getX(), shift.getY(), shift.getZ())));
            }
            if (!glue.honeyGlue().isEmpty()) HoneyGlue.replay(level, glue.honeyGlue(), shift);
            LOGGER.info("[IPShipPortal] create: carried {} super glue and {} honey glue box(es) to {}",
                glue.superGlue().size(), glue.honeyGlue().size(), level.dimension().location());
        }

        /** Entities of {@code type} in the plot's loaded chunks. */
        static <T extends Entity> List<T> inPlotChunks(ServerLevel level, ServerSubLevel sub, Class<T> type) {
            // Builds the set of packed plot chunk positions and their bounding rectangle in chunk
            // coordinates. It then queries the level once over that rectangle at full build height
            // and keeps only entities whose own chunk is in the set. This drops entities in chunks
            // that fall inside the rectangle but are not part of the plot.
            LongOpenHashSet chunks = new LongOpenHashSet();
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                ChunkPos pos = holder.getPos();
                chunks.add(pos.toLong());
                minX = Math.min(minX, pos.x); minZ = Math.min(minZ, pos.z);
                maxX = Math.max(maxX, pos.x); maxZ = Math.max(maxZ, pos.z);
            }
            // With no loaded chunks the min and max values would still be the MAX and MIN
            // sentinels, so no box is built from them.
            if (chunks.isEmpty()) return List.of();
            // Chunk coordinates times 16 give block edges, and the +1 includes the last chunk. For
            // example, chunks x 2..3 span blocks 32.0 to 64.0.
            AABB columns = new AABB(minX * 16.0, level.getMinBuildHeight(), minZ * 16.0,
                (maxX + 1) * 16.0, level.getMaxBuildHeight(), (maxZ + 1) * 16.0);
            // The filter tests the entity's own chunk position, not its box, so an entity is kept
            // only if that chunk belongs to the plot.
            return level.getEntitiesOfClass(type, columns,
                entity -> chunks.contains(entity.chunkPosition().toLong()));
        }

        /**
         * Every kinetic block entity's packed position goes into the first set. Generators also go
         * into the second, which is therefore always a subset of the first. All positions are
         * pre-move.
         */
        static KineticSnapshot collectKinetics(ServerLevel level, ServerSubLevel sub) {
            HashSet<Long> kineticPositions = new HashSet<>();
            HashSet<Long> generatorPositions = new HashSet<>();
            for (BlockEntity be : blockEntitiesOf(level, sub)) {
                if (be instanceof KineticBlockEntity) {
                    long packedPos = be.getBlockPos().asLong();
                    kineticPositions.add(packedPos);
                    if (be instanceof GeneratingKineticBlockEntity) generatorPositions.add(packedPos);
                }
            }
            return new KineticSnapshot(kineticPositions, generatorPositions);
        }

        static void reactivateGenerators(ServerLevel level, Set<Long> generatorPositions, BlockPos shift) {
            int flagged = 0;
            for (long packedPos : generatorPositions) {
                // The packed pre-move position is unpacked and moved by the same shift as the
                // blocks. A position that holds no generating block entity after the move is
                // skipped without logging.
                BlockPos pos = BlockPos.of(packedPos).offset(shift);
                if (level.getBlockEntity(pos) instanceof GeneratingKineticBlockEntity generator) {
                    // Re-propagate rotation now; if that throws, flag the source for reactivation instead.
                    try {
                        generator.updateGeneratedRotation();
                    } catch (Throwable e) {
                        generator.reActivateSource = true;
                    }
                    // Counts every generator found at its new position, whether the immediate
                    // update succeeded or the flag was set instead.
                    flagged++;
                }
            }
            LOGGER.debug("[IPShipPortal] create: re-propagated rotation from {} generator(s)", flagged);
        }

        /**
         * Refuses when the block is not a seat or the seat is occupied. Otherwise the result
         * reflects whether the rider is a passenger after SeatBlock.sitDown, so a call that leaves
         * the rider unmounted also returns false.
         */
        static boolean sitDown(ServerLevel level, BlockPos seatPos, Entity rider) {
            if (!(level.getBlockState(seatPos).getBlock() instanceof SeatBlock)) {
                // The plot's chunks may not be loaded yet.
                LOGGER.debug("[IPShipPortal] no seat block at {} yet (plot may still be loading)", seatPos);
                return false;
            }
            if (SeatBlock.isSeatOccupied(level, seatPos)) return false;
            SeatBlock.sitDown(level, seatPos, rider);
            return rider.isPassenger();
        }

        /**
         * Each queued pre-move position is shifted by the same offset as the blocks, and the block
         * entity found there decides which assemble runs. Anything else is logged and left
         * disassembled. Errors are caught per bearing so that the remaining bearings still
         * reassemble.
         */
        static void reassemble(ServerLevel level, List<BlockPos> bearingPositions, BlockPos shift) {
            for (BlockPos oldPos : bearingPositions) {
                BlockPos pos = oldPos.offset(shift);
                BlockEntity be = level.getBlockEntity(pos);
                try {
                    if (be instanceof MechanicalBearingBlockEntity bearing) {
                        bearing.assemble();
                    } else if (be instanceof ClockworkBearingBlockEntity clockwork) {
                        clockwork.assemble();
                    } else {
                        LOGGER.warn("[IPShipPortal] create: expected a bearing at {} post-move "
                            + "but found {}; leaving disassembled", pos,
                            be == null ? "no block entity" : be.getType());
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("[IPShipPortal] create: failed to reassemble bearing at {}; "
                        + "blocks are preserved, restart it manually: {}", pos, e.toString());
                }
            }
        }
    }

    /** Honey glue (Simulated): captured from the plot's loaded chunks, discarded, and replayed shifted. */
    private static final class HoneyGlue {

        /**
         * Mirrors the super glue capture: each box is recorded and its entity discarded, and the
         * boxes keep pre-move coordinates.
         */
        static List<AABB> capture(ServerLevel level, ServerSubLevel sub) {
            List<AABB> boxes = new ArrayList<>();
            for (HoneyGlueEntity glue : Impl.inPlotChunks(level, sub, HoneyGlueEntity.class)) {
                boxes.add(glue.getBoundingBox());
                glue.discard();
            }
            return boxes;
        }

        static void replay(ServerLevel level, List<AABB> boxes, BlockPos shift) {
            for (AABB box : boxes) {
                // The shifted box is computed once and used both for construction and for the
                // bounds update after spawning, so the two always agree.
                AABB shifted = box.move(shift.getX(), shift.getY(), shift.getZ());
                HoneyGlueEntity glue = new HoneyGlueEntity(level, shifted);
                level.addFreshEntity(glue);
                // Re-apply the bounds after spawning and sync them.
                glue.setBoundsAndSync(shifted);
            }
        }
    }
}
