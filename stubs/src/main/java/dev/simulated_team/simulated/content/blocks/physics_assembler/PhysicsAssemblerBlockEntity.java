// Stand-in for Simulated's PhysicsAssemblerBlockEntity: clicked, it assembles the blocks touching
// it into a ship, or, clicked again while that ship stands, puts it back where it was made; a refused
// click leaves why.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PhysicsAssemblerBlockEntity extends BlockEntity {
    public static final BlockEntityType<PhysicsAssemblerBlockEntity> TYPE = new BlockEntityType<>("simulated:physics_assembler");

    @Nullable
    private AssemblyException lastAssemblyException;
    @Nullable
    private ServerSubLevel assembled;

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
            if (assembled != null && !assembled.isRemoved()) {
                throwDisassemblyExceptions(assembled);
                BlockPos plot = BlockPos.containing(assembled.logicalPose().transformPositionInverse(Vec3.atCenterOf(above)));
                SimAssemblyHelper.disassembleSubLevel(level, assembled, plot, above, Rotation.NONE, true);
                assembled = null;
                return;
            }
            ServerSubLevel ship = SimAssemblyHelper.assembleFromSingleBlock(level, getBlockPos(), above, false, false);
            assembled = ship;
            if (ship == null) {
                lastAssemblyException = new AssemblyException(Component.literal("nothing to assemble above the assembler"));
            }
        } catch (AssemblyException e) {
            lastAssemblyException = e;
        }
    }

    /** Throws why the ship may not be put back now; the stand-in has no reason of its own. */
    protected void throwDisassemblyExceptions(ServerSubLevel ship) throws AssemblyException {
    }
}
