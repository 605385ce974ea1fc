/*
 * Ropes between ships for ship moves, over Simulated's rope holders: a holder on a ship's plot
 * ties one end of a rope whose other end is the block it names. Ships tied by ropes form a rope
 * group, which crosses a portal together. A moving ship lets go of its ropes to whatever does not
 * travel with it and remembers the ones it keeps to other travelling ships; the anchors saved in
 * its plot follow its plot shift, and the kept ends follow the shift of the ship they are on once
 * the group has landed. Simulated classes are touched only in Impl, behind SIMULATED_LOADED.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class IPShipRopeCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean SIMULATED_LOADED = ModList.get().isLoaded("simulated");

    private IPShipRopeCompat() {
    }

    /** The ship lets go of every rope between it and a ship (or the world) not in {@code travelling}. */
    public static void breakAttachedRopes(ServerLevel level, ServerSubLevel ship, Set<UUID> travelling) {
        if (SIMULATED_LOADED) {
            Impl.breakAttachedRopes(level, ship, travelling);
        }
    }

    /** A rope holder saves no strand between its ends, only its other end, which the anchor shifts move. */
    public static void mapSavedStrands(CompoundTag plotTag, Pose3dc oldPose, Pose3dc newPose, ServerLevel dest) {
    }

    /**
     * Moves by {@code shift} the saved rope ends that lie on the ship itself: the holders' own
     * coordinates in the tag are already shifted, so an end in the plot the holder came from is
     * on this ship.
     */
    public static void shiftSavedAnchors(CompoundTag plotTag, UUID shipId, BlockPos shift, ServerLevel dest) {
        int logPlotBlocks = SubLevelContainer.getContainer(dest).getLogPlotSize() + 4;
        int moved = 0;
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ListTag blockEntities = chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag saved = blockEntities.getCompound(i);
                if (!saved.contains("RopeEnd", Tag.TAG_LONG)) {
                    continue;
                }
                BlockPos end = BlockPos.of(saved.getLong("RopeEnd"));
                if (end.getX() >> logPlotBlocks == (saved.getInt("x") - shift.getX()) >> logPlotBlocks
                    && end.getZ() >> logPlotBlocks == (saved.getInt("z") - shift.getZ()) >> logPlotBlocks) {
                    saved.putLong("RopeEnd", end.offset(shift).asLong());
                    moved++;
                }
            }
        }
        if (moved > 0) {
            LOGGER.info("[IPShipPortal] {} rope anchor(s) on ship {} moved with its plot", moved, shipId);
        }
    }

    /** After a group crossed: the kept ropes' ends follow the ships they are on, or let go when that ship did not come. */
    public static void shiftLoadedAnchors(ServerLevel dest, Map<UUID, BlockPos> shifts) {
        if (SIMULATED_LOADED) {
            Impl.shiftLoadedAnchors(dest, shifts);
        }
    }

    /** The ships roped to the ship, itself included. */
    public static Set<UUID> ropeGroup(ServerLevel level, ServerSubLevel ship) {
        return SIMULATED_LOADED ? Impl.ropeGroup(level, ship) : Set.of(ship.getUniqueId());
    }

    /** Null when a rope was tied, else why not. */
    @Nullable
    public static String tie(ServerLevel level, BlockPos from, BlockPos to) {
        return SIMULATED_LOADED ? Impl.tie(level, from, to) : "no rope mod is loaded";
    }

    /** Touches Simulated classes; reached only when Simulated is loaded. */
    private static final class Impl {
        /** A rope held on a ship: its holder, the ship and the ship its end is on (null in the world). */
        private record Rope(RopeHolderBlockEntity holder, UUID holderShip, @Nullable UUID endShip) {
        }

        /** A rope kept to another travelling ship: where its end was, and the end's ship. */
        private record Kept(BlockPos end, UUID endShip) {
        }

        /** The ropes kept on each moving ship, by where their holders were, until its group has landed. */
        private static final Map<UUID, Map<BlockPos, Kept>> KEPT = new HashMap<>();

        static List<Rope> ropes(ServerLevel level) {
            List<Rope> ropes = new ArrayList<>();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (ServerSubLevel ship : container == null ? List.<ServerSubLevel>of() : container.getAllSubLevels()) {
                for (PlotChunkHolder chunk : ship.getPlot().getLoadedChunks()) {
                    for (BlockEntity blockEntity : chunk.getChunk().getBlockEntities().values()) {
                        if (blockEntity instanceof RopeHolderBlockEntity holder && holder.getRopeEnd() != null) {
                            SubLevel endShip = Sable.HELPER.getContaining(level, holder.getRopeEnd());
                            ropes.add(new Rope(holder, ship.getUniqueId(), endShip == null ? null : endShip.getUniqueId()));
                        }
                    }
                }
            }
            return ropes;
        }

        static void breakAttachedRopes(ServerLevel level, ServerSubLevel ship, Set<UUID> travelling) {
            UUID id = ship.getUniqueId();
            int broken = 0;
            for (Rope rope : ropes(level)) {
                BlockPos at = rope.holder().getBlockPos();
                // An end on a ship of the group that has already moved lies in no ship now; the
                // rope was kept when that ship moved.
                Kept before = KEPT.getOrDefault(rope.holderShip(), Map.of()).get(at);
                UUID endShip = rope.endShip() == null && before != null && before.end().equals(rope.holder().getRopeEnd())
                    ? before.endShip() : rope.endShip();
                boolean held = rope.holderShip().equals(id);
                if (!held && !id.equals(endShip)) {
                    continue;
                }
                UUID other = held ? endShip : rope.holderShip();
                if (other == null || !travelling.contains(other)) {
                    rope.holder().setRopeEnd(null);
                    broken++;
                } else if (!endShip.equals(rope.holderShip())) {
                    KEPT.computeIfAbsent(rope.holderShip(), holderShip -> new HashMap<>()).put(at, new Kept(rope.holder().getRopeEnd(), endShip));
                }
            }
            if (broken > 0) {
                LOGGER.info("[IPShipPortal] ship {} let go of {} rope(s) to what does not travel with it", id, broken);
            }
        }

        static void shiftLoadedAnchors(ServerLevel dest, Map<UUID, BlockPos> shifts) {
            shifts.forEach((id, shift) -> {
                KEPT.getOrDefault(id, Map.of()).forEach((at, kept) -> {
                    BlockPos endShift = shifts.get(kept.endShip());
                    if (dest.getBlockEntity(at.offset(shift)) instanceof RopeHolderBlockEntity holder) {
                        holder.setRopeEnd(endShift == null ? null : kept.end().offset(endShift));
                    }
                });
                KEPT.remove(id);
            });
        }

        static Set<UUID> ropeGroup(ServerLevel level, ServerSubLevel ship) {
            List<Rope> ropes = ropes(level);
            Set<UUID> group = new HashSet<>(Set.of(ship.getUniqueId()));
            // Grows until no rope joins a ship of the group to a ship outside it.
            for (boolean grew = true; grew; ) {
                grew = false;
                for (Rope rope : ropes) {
                    if (rope.endShip() != null && group.contains(rope.holderShip()) != group.contains(rope.endShip())) {
                        grew |= group.add(rope.holderShip()) | group.add(rope.endShip());
                    }
                }
            }
            return group;
        }

        @Nullable
        static String tie(ServerLevel level, BlockPos from, BlockPos to) {
            for (BlockPos pos : List.of(from, to)) {
                if (!(level.getBlockEntity(pos) instanceof RopeHolderBlockEntity)) {
                    return "no rope holder at " + pos.toShortString();
                }
            }
            ((RopeHolderBlockEntity) level.getBlockEntity(from)).setRopeEnd(to.immutable());
            return null;
        }
    }
}
