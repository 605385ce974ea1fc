// Stand-in for Vista's TV block entity: a screen showing the feed of one viewfinder, by feed id.
package net.mehvahdjukaar.vista.common.tv;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public class TVBlockEntity extends BlockEntity {
    public static final BlockEntityType<TVBlockEntity> TYPE = new BlockEntityType<>("vista:tv");

    @Nullable
    private UUID feedId;

    public TVBlockEntity(BlockPos pos) {
        super(TYPE, pos, Blocks.STONE.defaultBlockState());
    }

    @Nullable
    public UUID getFeedId() {
        return feedId;
    }

    public void setFeedId(@Nullable UUID feedId) {
        this.feedId = feedId;
    }
}
