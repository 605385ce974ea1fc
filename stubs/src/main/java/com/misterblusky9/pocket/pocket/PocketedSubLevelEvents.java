// Stand-in for Create: Pocket Sized's PocketedSubLevelEvents: a sneaking right-click with the empty
// box on a ship's plot packs the ship, with the entities in its world box that can be captured, into
// a case that takes the box's place in the hand (a held build is closed: Detached.close); the ship and
// those entities leave the level.
package com.misterblusky9.pocket.pocket;

import com.misterblusky9.pocket.Pocket;
import com.misterblusky9.pocket.item.PocketCaseItem;
import com.misterblusky9.pym.api.Detached;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class PocketedSubLevelEvents {
    private PocketedSubLevelEvents() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!player.isShiftKeyDown() || !event.getItemStack().is(Pocket.EMPTY_BOX) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(event.getPos()));
        if (plot != null && plot.getSubLevel() instanceof ServerSubLevel ship) {
            player.setItemInHand(event.getHand(), PocketCaseItem.holding(Detached.isDetached(ship) ? Detached.close(ship) : pocket(ship)));
        }
    }

    /** The ship's record and its captured entities' (at their positions in the plot). */
    public static CompoundTag pocket(ServerSubLevel ship) {
        BoundingBox3dc box = ship.boundingBox();
        List<Entity> entities = ship.getLevel().getEntities(null,
            new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()), PocketedEntities::isCapturable);
        CompoundTag packed = new CompoundTag();
        packed.put("sub_level", SubLevelSerializer.toData(ship, entities).fullTag());
        ListTag saved = new ListTag();
        for (Entity entity : entities) {
            entity.setPos(ship.logicalPose().transformPositionInverse(entity.position()));
            CompoundTag tag = new CompoundTag();
            entity.save(tag);
            saved.add(tag);
            entity.discard();
        }
        packed.put("entities", saved);
        SubLevelContainer.getContainer(ship.getLevel()).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        return packed;
    }
}
