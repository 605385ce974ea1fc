// Stand-in for Create's ElevatorPulleyVisual: the Flywheel visual of an elevator pulley: its belt
// and half belt reaching down by the pulley's offset, and its magnet, each frame.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.content.contraptions.pulley.PulleyRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

public class ElevatorPulleyVisual extends AbstractBlockEntityVisual<ElevatorPulleyBlockEntity> {
    private final TransformedInstance magnet = new TransformedInstance();
    /** How far the belt and the half belt reach down, as last animated. */
    private float beltLength;
    private float halfBeltLength;

    public ElevatorPulleyVisual(VisualizationContext ctx, ElevatorPulleyBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
    }

    public void animate(float partialTick) {
        float offset = PulleyRenderer.getBlockEntityOffset(partialTick, blockEntity);
        animateBelt(offset);
        animateHalfBelt(offset);
        animateMagnet(offset);
    }

    private void animateBelt(float offset) {
        beltLength = offset;
    }

    private void animateHalfBelt(float offset) {
        halfBeltLength = offset;
    }

    private void animateMagnet(float offset) {
        magnet.setVisible(true);
    }

    @Override
    protected void _delete() {
    }

    public TransformedInstance magnet() {
        return magnet;
    }
}
