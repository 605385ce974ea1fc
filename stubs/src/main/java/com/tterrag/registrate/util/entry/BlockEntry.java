// Stand-in for Registrate's BlockEntry: a registered block, as mods built on Registrate hold them.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntry<T extends Block> implements Supplier<T> {
    /**
     * This stub holds the block directly; Registrate's entry wraps a registry holder and resolves
     * the block through it.
     */
    private final T block;

    public BlockEntry(T block) {
        this.block = block;
    }

    @Override
    public T get() {
        return block;
    }

    public boolean has(BlockState state) {
        return state.is(block);
    }

    public Item asItem() {
        return block.asItem();
    }

    public BlockState getDefaultState() {
        return block.defaultBlockState();
    }
}
