// Stand-in for Pehkui's ScaleType: a named kind of scale with a scale data per entity, the base
// value modifiers its scales are read through, and listeners told when a base scale changes.
package virtuoel.pehkui.api;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class ScaleType {
    private final Map<Entity, ScaleData> scales = new WeakHashMap<>();
    private final Set<ScaleModifier> defaultBaseValueModifiers = new LinkedHashSet<>();
    private final Set<Consumer<ScaleData>> scaleChanged = new LinkedHashSet<>();
    // What the builder was told; nothing here reads it.
    private final Set<ScaleModifier> dependentModifiers;
    private final boolean affectsDimensions;
    private final boolean defaultPersistence;

    private ScaleType(Builder builder) {
        this.dependentModifiers = Set.copyOf(builder.dependentModifiers);
        this.affectsDimensions = builder.affectsDimensions;
        this.defaultPersistence = builder.defaultPersistence;
    }

    /** The entity's scale data of this type, made at scale 1 when first asked. */
    public synchronized ScaleData getScaleData(Entity entity) {
        return scales.computeIfAbsent(entity, e -> new ScaleData(this, e));
    }

    public Set<ScaleModifier> getDefaultBaseValueModifiers() {
        return defaultBaseValueModifiers;
    }

    public Set<Consumer<ScaleData>> getScaleChangedEvent() {
        return scaleChanged;
    }

    public static final class Builder {
        private final Set<ScaleModifier> dependentModifiers = new LinkedHashSet<>();
        private boolean affectsDimensions;
        private boolean defaultPersistence = true;

        private Builder() {}

        public static Builder create() {
            return new Builder();
        }

        public Builder affectsDimensions() {
            affectsDimensions = true;
            return this;
        }

        public Builder defaultPersistence(boolean persistent) {
            defaultPersistence = persistent;
            return this;
        }

        public Builder addDependentModifier(ScaleModifier modifier) {
            dependentModifiers.add(modifier);
            return this;
        }

        public ScaleType build() {
            return new ScaleType(this);
        }
    }
}
