// Stand-in for Pehkui's ScaleModifiers: its modifiers that multiply or divide by one of its types.
package virtuoel.pehkui.api;

/**
 * This stub registers none of these in ScaleRegistries.SCALE_MODIFIERS, unlike Pehkui, which
 * registers each under its own id.
 */
public final class ScaleModifiers {
    public static final ScaleModifier BASE_MULTIPLIER = new TypedScaleModifier(() -> ScaleTypes.BASE);
    public static final ScaleModifier BASE_DIVISOR = new TypedScaleModifier(() -> ScaleTypes.BASE, true);
    public static final ScaleModifier WIDTH_MULTIPLIER = new TypedScaleModifier(() -> ScaleTypes.WIDTH);
    public static final ScaleModifier HEIGHT_MULTIPLIER = new TypedScaleModifier(() -> ScaleTypes.HEIGHT);
    public static final ScaleModifier MOTION_MULTIPLIER = new TypedScaleModifier(() -> ScaleTypes.MOTION);
    public static final ScaleModifier MOTION_DIVISOR = new TypedScaleModifier(() -> ScaleTypes.MOTION, true);
    public static final ScaleModifier REACH_MULTIPLIER = new TypedScaleModifier(() -> ScaleTypes.REACH);

    private ScaleModifiers() {}
}
