// Stand-in for Minecraft's Block: a kind of block, with its states. The states are made from the
// properties createBlockStateDefinition declares; the default state takes each property's first
// value unless registerDefaultState says otherwise.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2;

    /** The ids of all blocks' states (handed to codecs only). */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private String name = getClass().getSimpleName();
    /** The tags the block is in, as the loaded data gives them. */
    public final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        Map<Property<?>, Comparable<?>> first = new HashMap<>();
        for (Property<?> property : builder.getProperties()) {
            first.put(property, property.getPossibleValues().get(0));
        }
        defaultState = stateOf(first);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The canonical state of this block with these property values. */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public net.minecraft.world.item.Item asItem() {
        return net.minecraft.world.item.Item.byBlock(this);
    }

    /** Names the block and adds it to the block registry, as registration does. */
    public Block named(String name) {
        this.name = name;
        BuiltInRegistries.BLOCK.register(ResourceLocation.parse(name), this);
        return this;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
