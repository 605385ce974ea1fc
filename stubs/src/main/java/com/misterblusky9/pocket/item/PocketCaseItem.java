// Stand-in for Create: Pocket Sized's PocketCaseItem: a case holding a packed ship. Used on a block,
// it sets the ship down centred on the block's top, brings its entities back (PocketedEntities) and
// is used up.
package com.misterblusky9.pocket.item;

import com.misterblusky9.pocket.Pocket;
import com.misterblusky9.pocket.pocket.PocketedEntities;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public class PocketCaseItem extends Item {
    /** What each case stack holds. */
    private static final Map<ItemStack, CompoundTag> CONTENTS = new WeakHashMap<>();

    public PocketCaseItem(Properties properties) {
        super(properties);
    }

    public static ItemStack holding(CompoundTag packed) {
        ItemStack stack = new ItemStack(Pocket.CASE);
        CONTENTS.put(stack, packed);
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        CompoundTag packed = CONTENTS.remove(context.getItemInHand());
        if (packed == null || !(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.PASS;
        }
        CompoundTag record = packed.getCompound("sub_level");
        BoundingBox3d bounds = SableNBTUtils.readBoundingBox(record.getCompound("world_bounds"));
        Pose3d pose = SableNBTUtils.readPose3d(record.getCompound("pose"));
        BlockPos on = context.getClickedPos();
        pose.position().add(on.getX() + 0.5 - (bounds.minX + bounds.maxX) / 2, on.getY() + 1 - bounds.minY,
            on.getZ() + 0.5 - (bounds.minZ + bounds.maxZ) / 2);
        record.put("pose", SableNBTUtils.writePose3d(pose));
        ServerSubLevel ship = SubLevelSerializer.fullyLoad(level, SubLevelSerializer.fromData(record));
        PocketedEntities.restore(level, ship, packed);
        context.getItemInHand().setCount(0);
        return InteractionResult.SUCCESS;
    }
}
