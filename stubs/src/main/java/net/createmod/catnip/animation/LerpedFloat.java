// Stand-in for Catnip's LerpedFloat: a value and the one it had before it was last set, read
// between the two by a tick's fraction.
package net.createmod.catnip.animation;

public class LerpedFloat {
    private float previous;
    private float value;

    public void setValue(double value) {
        this.previous = this.value;
        this.value = (float) value;
    }

    public float getValue(float partialTicks) {
        return previous + (value - previous) * partialTicks;
    }
}
