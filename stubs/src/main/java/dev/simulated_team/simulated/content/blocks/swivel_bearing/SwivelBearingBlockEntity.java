// Stand-in for Simulated's SwivelBearingBlockEntity: a bearing on one ship turning a plate that is
// the rotor ship's; assembling (asked for the next tick) ties the plate to it.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SwivelBearingBlockEntity extends BlockEntity {
    public static final BlockEntityType<SwivelBearingBlockEntity> TYPE = new BlockEntityType<>("simulated:swivel_bearing");

    public boolean assembleNextTick;
    @Nullable
    private BlockPos platePos;
    @Nullable
    private UUID subLevelId;

    public SwivelBearingBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public boolean isAssembled() {
        return subLevelId != null;
    }

    @Nullable
    public BlockPos getPlatePos() {
        return platePos;
    }

    public void setPlatePos(BlockPos platePos) {
        this.platePos = platePos;
    }

    /** The rotor ship, when assembled. */
    @Nullable
    public UUID getSubLevelID() {
        return subLevelId;
    }

    /** Ties the plate to the ship that holds it now. */
    public void associatePlateWithParent() {
        SubLevel rotor = platePos == null || getLevel() == null ? null : Sable.HELPER.getContaining(getLevel(), platePos);
        subLevelId = rotor == null ? subLevelId : rotor.getUniqueId();
    }

    public void notifyUpdate() {
        setChanged();
    }
}
