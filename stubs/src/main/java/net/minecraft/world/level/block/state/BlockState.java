// Stand-in for Minecraft's BlockState: a block with a value for each of its properties. States
// are canonical: the same block and values give the same object.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    /** A state as {Name: block id, Properties: {name: value}}. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public BlockState decode(String text) {
            throw new UnsupportedOperationException("a block state is read from its compound");
        }

        @Override
        public String encode(BlockState value) {
            throw new UnsupportedOperationException("a block state is written as a compound");
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMapValues(input);
            Block block = map == null || !map.containsKey("Name") ? null
                : BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(ops.getStringValue(map.get("Name")))).orElse(null);
            if (block == null) {
                return DataResult.error("no block for " + input);
            }
            BlockState state = block.defaultBlockState();
            Map<String, T> properties = map.containsKey("Properties") ? ops.getMapValues(map.get("Properties")) : Map.of();
            for (Property<?> property : state.getValues().keySet()) {
                T value = properties == null ? null : properties.get(property.getName());
                for (Comparable<?> possible : property.getPossibleValues()) {
                    if (value != null && possible.toString().equals(ops.getStringValue(value))) {
                        state = state.setValue((Property) property, (Comparable) possible);
                    }
                }
            }
            return DataResult.success(state);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState value) {
            Map<String, T> properties = new LinkedHashMap<>();
            value.getValues().forEach((property, v) -> properties.put(property.getName(), ops.createString(v.toString())));
            Map<String, T> map = new LinkedHashMap<>();
            map.put("Name", ops.createString(BuiltInRegistries.BLOCK.getKey(value.getBlock()).toString()));
            // An empty Properties map is written even for a block without properties; vanilla then
            // writes only Name.
            map.put("Properties", ops.createMap(properties));
            return DataResult.success(ops.createMap(map));
        }
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlock().tags.contains(tag);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return block instanceof net.minecraft.world.level.block.LiquidBlock liquid
            ? liquid.getFluidState(this) : net.minecraft.world.level.material.FluidState.EMPTY;
    }

    /** A full, solid block: one whose collision shape is the whole block. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        // Any non-air block with collision counts here; vanilla goes by the block's occlusion
        // shape.
        return !isAir() && blocksMotion();
    }

    /** Whether the block keeps a block entity. */
    public boolean hasBlockEntity() {
        return block instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        block.entityInside(this, level, pos, entity);
    }

    public boolean isAir() {
        return block.properties.air;
    }

    public int getLightEmission() {
        return block.properties.lightEmission.applyAsInt(this);
    }

    /** How hard the block is to break: its destroy time, -1 for unbreakable. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties.destroyTime;
    }

    public boolean blocksMotion() {
        return block.properties.collision;
    }

    /** A full block for blocks with collision, empty for the others. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return blocksMotion() ? Shapes.block() : Shapes.empty();
    }

    public boolean canBeReplaced() {
        return block.properties.replaceable;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        // Any value is accepted here and stateOf makes a state for it, unlike vanilla, which
        // throws for a value the property does not allow.
        Map<Property<?>, Comparable<?>> changed = new java.util.HashMap<>(values);
        changed.put(property, value);
        return block.stateOf(changed);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean isRandomlyTicking() {
        return block.isRandomlyTicking(this);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.randomTick(this, level, pos, random);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        block.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {
        block.neighborChanged(this, level, pos, neighbourBlock, neighbourPos, movedByPiston);
    }

    @Override
    public String toString() {
        // Properties print here as {name=value, ...} sorted by name; vanilla prints them as
        // [name=value,...].
        Map<String, Object> named = new TreeMap<>();
        values.forEach((k, v) -> named.put(k.getName(), v));
        return block + (named.isEmpty() ? "" : named.toString());
    }
}
