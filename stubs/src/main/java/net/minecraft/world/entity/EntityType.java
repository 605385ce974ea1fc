// Stand-in for Minecraft's EntityType: a kind of entity, which makes its entities, with the size
// they start with. Types are kept by id so saved entities can be loaded again.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new HashMap<>();

    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = Display.BlockDisplay.TYPE;

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final ResourceLocation id;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions, ResourceLocation id) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.id = id;
        BY_ID.put(id, this);
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return type.id;
    }

    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(BY_ID.get(ResourceLocation.parse(id)));
    }

    /** Makes the entity a tag saved with its "id", as chunk loading does. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(type -> {
            Entity entity = type.create(level);
            entity.load(tag);
            return entity;
        });
    }

    /** The entity a saved tag makes, handed to onLoad (passengers are not stood in); null for an unknown type. */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, java.util.function.Function<Entity, Entity> onLoad) {
        return create(tag, level).map(onLoad).orElse(null);
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, dimensions, ResourceLocation.parse(id));
        }
    }
}
