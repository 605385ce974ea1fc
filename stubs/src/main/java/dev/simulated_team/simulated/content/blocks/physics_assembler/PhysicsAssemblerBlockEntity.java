// Stand-in for Simulated's PhysicsAssemblerBlockEntity: clicked, it assembles the blocks touching
// it into a ship, or puts its ship back; a refused click leaves why.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PhysicsAssemblerBlockEntity extends BlockEntity {
    public static final BlockEntityType<PhysicsAssemblerBlockEntity> TYPE = new BlockEntityType<>("simulated:physics_assembler");

    @Nullable
    private AssemblyException lastAssemblyException;

    public PhysicsAssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Nullable
    public AssemblyException getLastAssemblyException() {
        return lastAssemblyException;
    }

    public void assembleOrDisassemble() {
        if (!(getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos above = getBlockPos().relative(Direction.UP);
        try {
            ServerSubLevel ship = SimAssemblyHelper.assembleFromSingleBlock(level, getBlockPos(), above, false, false);
            if (ship == null) {
                lastAssemblyException = new AssemblyException(Component.literal("nothing to assemble above the assembler"));
            }
        } catch (AssemblyException e) {
            lastAssemblyException = e;
        }
    }
}
