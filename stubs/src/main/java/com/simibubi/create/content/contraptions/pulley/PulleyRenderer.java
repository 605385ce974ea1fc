// Stand-in for Create's PulleyRenderer: how far below a pulley its rope reaches in a frame.
package com.simibubi.create.content.contraptions.pulley;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class PulleyRenderer extends AbstractPulleyRenderer {
    public static float getBlockEntityOffset(float partialTicks, KineticBlockEntity be) {
        return be instanceof PulleyBlockEntity pulley ? pulley.getInterpolatedOffset(partialTicks) : 0;
    }

    public static boolean isPulleyRunning(KineticBlockEntity be) {
        return be instanceof PulleyBlockEntity pulley && pulley.running;
    }
}
