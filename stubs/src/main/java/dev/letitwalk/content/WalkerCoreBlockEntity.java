// Stand-in for Let It Walk's WalkerCoreBlockEntity: the core block of a walker, with its legs and
// heading. Each tick on its ship, every leg probes the ground below its foot and is planted where
// its foot is in solid terrain.
package dev.letitwalk.content;

import java.util.ArrayList;
import java.util.List;

import dev.letitwalk.walker.LegCollision;
import dev.letitwalk.walker.LegRuntime;
import dev.letitwalk.walker.TerrainProbe;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WalkerCoreBlockEntity extends BlockEntity {
    public static final BlockEntityType<WalkerCoreBlockEntity> TYPE = new BlockEntityType<>("letitwalk:walker_core");

    public final List<LegRuntime> legs = new ArrayList<>();
    public float heading;

    public WalkerCoreBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public void tickOnSubLevel(ServerSubLevel hull) {
        for (LegRuntime leg : legs) {
            if (leg.foot != null) {
                leg.ground = TerrainProbe.cast(getLevel(), leg.foot.add(0, 1, 0), leg.foot.add(0, -3, 0), hull);
                leg.planted = LegCollision.solidAt(getLevel(), leg.foot);
            }
        }
    }
}
