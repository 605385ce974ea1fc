// Stand-in for Minecraft's Blocks: the vanilla blocks the project and its tests name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air()).named("minecraft:air");
    /**
     * Destroy time is 0 here; vanilla stone's is 1.5.
     */
    public static final Block STONE = new Block(BlockBehaviour.Properties.of()).named("minecraft:stone");
    public static final Block SOUL_SAND = new Block(BlockBehaviour.Properties.of().speedFactor(0.4F)).named("minecraft:soul_sand");
    public static final Block OBSIDIAN = new Block(BlockBehaviour.Properties.of()).named("minecraft:obsidian");
    /**
     * Fire emits no light here; vanilla fire emits 15.
     */
    public static final Block FIRE = new FireBlock(BlockBehaviour.Properties.of().replaceable().noCollission()).named("minecraft:fire");
    public static final Block SHORT_GRASS = new Block(BlockBehaviour.Properties.of().replaceable().noCollission()).named("minecraft:short_grass");

    public static final Block WATER = new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER,
        BlockBehaviour.Properties.of().replaceable().noCollission()).named("minecraft:water");

    private Blocks() {}
}
