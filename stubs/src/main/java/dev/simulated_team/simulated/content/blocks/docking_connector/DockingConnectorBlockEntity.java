// Stand-in for Simulated's DockingConnectorBlockEntity: a connector that docks to another one,
// keeping the other's position and ship.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DockingConnectorBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public static final BlockEntityType<DockingConnectorBlockEntity> TYPE = new BlockEntityType<>("simulated:docking_connector");

    @Nullable
    public BlockPos otherConnectorPosition;
    @Nullable
    public UUID otherConnectorSubLevelId;

    public DockingConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Nullable
    public DockingConnectorBlockEntity getOtherConnector() {
        return otherConnectorPosition != null && getLevel() != null
            && getLevel().getBlockEntity(otherConnectorPosition) instanceof DockingConnectorBlockEntity other ? other : null;
    }

    /** Docks this connector and the other to each other. */
    public void pairTo(DockingConnectorBlockEntity other) {
        otherConnectorPosition = other.getBlockPos();
        other.otherConnectorPosition = getBlockPos();
        SubLevel mine = Sable.HELPER.getContaining(getLevel(), getBlockPos());
        SubLevel theirs = Sable.HELPER.getContaining(other.getLevel(), other.getBlockPos());
        otherConnectorSubLevelId = theirs == null ? null : theirs.getUniqueId();
        other.otherConnectorSubLevelId = mine == null ? null : mine.getUniqueId();
        setChanged();
        other.setChanged();
    }

    @Override
    @Nullable
    public Iterable<SubLevel> sable$getConnectionDependencies() {
        DockingConnectorBlockEntity other = getOtherConnector();
        SubLevel ship = other == null ? null : Sable.HELPER.getContaining(other.getLevel(), other.getBlockPos());
        return ship == null ? null : java.util.List.of(ship);
    }
}
