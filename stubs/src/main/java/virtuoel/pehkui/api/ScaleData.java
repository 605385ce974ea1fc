// Stand-in for Pehkui's ScaleData: one entity's scale of one scale type. It keeps a base scale and
// a target scale; the scale read is the base scale taken through the type's base value modifiers.
package virtuoel.pehkui.api;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class ScaleData {
    private final ScaleType type;
    private final Entity entity;
    private float baseScale = 1.0F;
    private float targetScale = 1.0F;

    ScaleData(ScaleType type, Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public float getBaseScale() {
        return baseScale;
    }

    /** The base scale, taken in turn through each of the type's base value modifiers. */
    public float getScale() {
        float scale = baseScale;
        for (ScaleModifier modifier : List.copyOf(type.getDefaultBaseValueModifiers())) {
            scale = modifier.modifyScale(this, scale);
        }
        return scale;
    }

    /** Sets the base scale; a change is told to the type's scale-changed listeners. */
    public void setScale(float scale) {
        if (scale == baseScale) {
            return;
        }
        baseScale = scale;
        for (Consumer<ScaleData> listener : List.copyOf(type.getScaleChangedEvent())) {
            listener.accept(this);
        }
    }

    public float getTargetScale() {
        return targetScale;
    }

    public void setTargetScale(float targetScale) {
        this.targetScale = targetScale;
    }
}
