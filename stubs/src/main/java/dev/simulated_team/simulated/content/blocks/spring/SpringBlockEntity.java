// Stand-in for Simulated's SpringBlockEntity: a spring end on a ship, tied to the spring end at a
// goal position on a partner ship; it snaps past its snapping distance. One end of a pair is the
// controller. Saved with its goal.
package dev.simulated_team.simulated.content.blocks.spring;

import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SpringBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public static final BlockEntityType<SpringBlockEntity> TYPE = new BlockEntityType<>("simulated:spring");

    @Nullable
    private BlockPos goal;
    @Nullable
    private UUID partnerSubLevel;
    private double snappingDistance = 8;
    private boolean controller;

    public SpringBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Nullable
    public UUID getPartnerSubLevelID() {
        return partnerSubLevel;
    }

    public void setPartnerPos(BlockPos goal, @Nullable UUID partnerSubLevel) {
        this.goal = goal;
        this.partnerSubLevel = partnerSubLevel;
    }

    public double getSnappingDistance() {
        return snappingDistance;
    }

    public boolean isController() {
        return controller;
    }

    /** The centre of this end's block, in its level's (or its ship's plot) coordinates. */
    public Vector3dc getCenter() {
        BlockPos pos = getBlockPos();
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** The spring end at the goal, when it is one. */
    @Nullable
    public SpringBlockEntity getPairedSpring() {
        return goal != null && getLevel() != null && getLevel().getBlockEntity(goal) instanceof SpringBlockEntity other ? other : null;
    }

    @Override
    @Nullable
    public Iterable<SubLevel> sable$getConnectionDependencies() {
        SubLevel partner = goal == null || getLevel() == null ? null : Sable.HELPER.getContaining(getLevel(), goal);
        return partner == null ? null : java.util.List.of(partner);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (goal != null) {
            tag.putLong("Goal", goal.asLong());
        }
        if (partnerSubLevel != null) {
            tag.putUUID("Partner", partnerSubLevel);
        }
        tag.putDouble("SnappingDistance", snappingDistance);
        tag.putBoolean("Controller", controller);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        goal = tag.contains("Goal") ? BlockPos.of(tag.getLong("Goal")) : null;
        partnerSubLevel = tag.hasUUID("Partner") ? tag.getUUID("Partner") : null;
        if (tag.contains("SnappingDistance")) {
            snappingDistance = tag.getDouble("SnappingDistance");
        }
        controller = tag.getBoolean("Controller");
    }
}
