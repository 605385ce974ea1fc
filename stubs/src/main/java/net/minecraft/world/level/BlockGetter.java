// Stand-in for Minecraft's BlockGetter: something block states can be read from, and rays cast
// through: clip walks the blocks along the ray and hits the first one with a collision shape, as a full
// cube.
package net.minecraft.world.level;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    /** NeoForge: the model data of the block at the place; no block here supplies any. */
    default net.neoforged.neoforge.client.model.data.ModelData getModelData(BlockPos pos) {
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }

    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // Sable's clip: a ray from inside a ship it passes is cast from where that ship stands in the world.
        SubLevel own = this instanceof Level level ? Sable.HELPER.getContaining(level, BlockPos.containing(from)) : null;
        if (own != null && context.ignores(own)) {
            from = own.logicalPose().transformPosition(from);
            to = own.logicalPose().transformPosition(to);
        }
        Vec3 delta = to.subtract(from);
        int steps = (int) Math.ceil(delta.length() * 4) + 1;
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(delta.scale((double) i / steps)));
            if (!pos.equals(last)) {
                last = pos;
                if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) {
                    AABB box = new AABB(pos);
                    Vec3 hit = box.clip(from, to).orElse(null);
                    if (hit != null || box.contains(from)) {
                        Vec3 at = hit != null ? hit : from;
                        Vec3 centre = Vec3.atCenterOf(pos);
                        Direction face = Direction.getNearest(at.x - centre.x, at.y - centre.y, at.z - centre.z);
                        return new BlockHitResult(at, face, pos, hit == null);
                    }
                }
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-delta.x, -delta.y, -delta.z), BlockPos.containing(to));
    }
}
