// Stand-in for Simulated's rope holder: a block that ties one end of a rope running to the block at
// its other end, in the same level (a ship's plot or the world). Its renderer draws the whole rope
// from anywhere, so it is a global block entity. Saved with its other end.
package dev.simulated_team.simulated.content.blocks.rope;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class RopeHolderBlockEntity extends BlockEntity {
    public static final BlockEntityType<RopeHolderBlockEntity> TYPE = new BlockEntityType<>("simulated:rope_holder");

    @Nullable
    private BlockPos ropeEnd;

    public RopeHolderBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** The block the rope is tied to at its other end, or null with no rope. */
    @Nullable
    public BlockPos getRopeEnd() {
        return ropeEnd;
    }

    /** Ties the rope's other end to the block, or lets it go with null. */
    public void setRopeEnd(@Nullable BlockPos ropeEnd) {
        this.ropeEnd = ropeEnd;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (ropeEnd != null) {
            tag.putLong("RopeEnd", ropeEnd.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ropeEnd = tag.contains("RopeEnd") ? BlockPos.of(tag.getLong("RopeEnd")) : null;
    }
}
