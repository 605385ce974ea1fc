// Stand-in for Pehkui's ScaleModifier: one step that a scale type's scale is read through.
package virtuoel.pehkui.api;

public abstract class ScaleModifier {
    /** The scale after this step, given the scale so far for the entity of the data. */
    public abstract float modifyScale(ScaleData scaleData, float modifiedScale);
}
