// Stand-in for Pehkui's TypedScaleModifier: multiplies a scale by the same entity's scale of
// another type, which the supplier gives each time a scale is read (Pehkui's own divisors divide).
package virtuoel.pehkui.api;

import java.util.function.Supplier;

public class TypedScaleModifier extends ScaleModifier {
    private final Supplier<ScaleType> type;
    private final boolean divides;

    public TypedScaleModifier(Supplier<ScaleType> type) {
        this(type, false);
    }

    TypedScaleModifier(Supplier<ScaleType> type, boolean divides) {
        this.type = type;
        this.divides = divides;
    }

    @Override
    public float modifyScale(ScaleData scaleData, float modifiedScale) {
        float other = type.get().getScaleData(scaleData.getEntity()).getScale();
        return divides ? modifiedScale / other : modifiedScale * other;
    }
}
