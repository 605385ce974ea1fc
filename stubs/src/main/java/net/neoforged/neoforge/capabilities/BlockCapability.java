// Stand-in for NeoForge's BlockCapability: a kind of object a block can hand out (a fluid
// handler, ...), with the providers registered for each block.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    /**
     * Each call makes a new capability and ignores typeClass and contextClass, unlike NeoForge,
     * which returns the one capability already created under that name and rejects mismatched
     * classes.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    void register(IBlockCapabilityProvider<T, C> provider, Block block) {
        providers.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    /** The first non-null answer of the block's providers. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockState at = state == null ? level.getBlockState(pos) : state;
        for (IBlockCapabilityProvider<T, C> provider : providers.getOrDefault(at.getBlock(), List.of())) {
            T found = provider.getCapability(level, pos, at, blockEntity == null ? level.getBlockEntity(pos) : blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
