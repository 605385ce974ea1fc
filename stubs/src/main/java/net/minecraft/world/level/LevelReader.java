// Stand-in for Minecraft's LevelReader: a world whose blocks and block entities can be read.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    @org.jetbrains.annotations.Nullable
    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos);
}
