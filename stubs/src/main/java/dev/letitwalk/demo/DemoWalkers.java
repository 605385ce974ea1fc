// Stand-in for Let It Walk's DemoWalkers: builds a demo walker of a type, a walker core on a 3 x 3
// stone deck, assembled into a Sable ship (SubLevelAssemblyHelper) whose core faces the given way;
// each type has its legs, their feet under the deck, and its stride.
package dev.letitwalk.demo;

import java.util.ArrayList;
import java.util.List;

import dev.letitwalk.content.WalkerCoreBlock;
import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.letitwalk.walker.LegRuntime;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class DemoWalkers {
    private DemoWalkers() {
    }

    public enum Type {
        /** Two legs beside the core, across the heading. */
        BIPED(0.15),
        /** Four legs, one under each corner of the deck. */
        QUADRUPED(0.25);

        private final double stride;

        Type(double stride) {
            this.stride = stride;
        }
    }

    public static Component build(ServerLevel level, BlockPos at, Direction facing, Type type) {
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, -1, 1))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            blocks.add(pos.immutable());
        }
        level.setBlock(at, WalkerCoreBlock.INSTANCE.defaultBlockState(), 2);
        blocks.add(at);
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(level, at, blocks,
            new BoundingBox3i(at.getX() - 1, at.getY() - 1, at.getZ() - 1, at.getX() + 1, at.getY(), at.getZ() + 1));
        Pose3d pose = ship.logicalPose();
        WalkerCoreBlockEntity core = (WalkerCoreBlockEntity) level.getBlockEntity(
            BlockPos.containing(pose.rotationPoint().x, pose.rotationPoint().y, pose.rotationPoint().z));
        core.heading = facing.toYRot();
        core.stride = type.stride;
        Direction side = facing.getClockWise();
        List<BlockPos> feet = type == Type.BIPED ? List.of(at.relative(side), at.relative(side.getOpposite()))
            : List.of(at.offset(-1, 0, -1), at.offset(1, 0, -1), at.offset(-1, 0, 1), at.offset(1, 0, 1));
        for (BlockPos foot : feet) {
            LegRuntime leg = new LegRuntime();
            leg.foot = new Vec3(foot.getX() + 0.5, at.getY() - 1, foot.getZ() + 0.5);
            core.legs.add(leg);
        }
        return Component.literal(type.name().toLowerCase() + " walker on ship " + ship.getUniqueId() + " at " + at.toShortString() + " facing " + facing.getName());
    }
}
