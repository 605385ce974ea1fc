// Stand-in for Flywheel's EffectVisual: the visual an Effect makes.
package dev.engine_room.flywheel.api.visual;

public interface EffectVisual<T extends Effect> extends Visual {
}
