// Stand-in for Create's BeltVisual: a belt segment drawn with Flywheel: its top and bottom halves
// as scrolling instances of the segment's part model, scrolling with the belt's speed.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.processing.burner.ScrollInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.model.Models;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.core.BlockPos;

public class BeltVisual extends KineticBlockEntityVisual<BeltBlockEntity> {
    protected final ScrollInstance[] belts = new ScrollInstance[2];

    public BeltVisual(VisualizationContext context, BeltBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        BeltPart part = blockState.getValue(BeltBlock.PART);
        for (int half = 0; half < 2; half++) {
            boolean bottom = half == 0;
            // Diagonal is always passed as false here, so sloped segments get the flat model.
            // Create's visual picks the diagonal model for slopes and adds a turning pulley where
            // the part has one.
            belts[half] = setup(instancerProvider()
                    .instancer(AllInstanceTypes.SCROLLING, Models.partial(BeltRenderer.getBeltPartial(
                        false, part == BeltPart.START, part == BeltPart.END, bottom)))
                    .createInstance(),
                bottom, BeltRenderer.getSpriteShiftEntry(blockEntity.color.orElse(null), false, bottom));
        }
        relight((FlatLit[]) belts);
    }

    protected ScrollInstance setup(ScrollInstance belt, boolean bottom, SpriteShiftEntry sprite) {
        BlockPos at = getVisualPosition();
        float speed = blockEntity.getSpeed() / 504f;
        belt.setSpriteShift(sprite).speed(0, bottom ? -speed : speed).position(at.getX(), at.getY(), at.getZ());
        belt.setChanged();
        return belt;
    }

    @Override
    public void update(float partialTick) {
        for (int half = 0; half < belts.length; half++) {
            setup(belts[half], half == 0, belts[half].shift);
        }
    }

    @Override
    public void updateLight(float partialTick) {
        relight((FlatLit[]) belts);
    }

    @Override
    protected void _delete() {
        for (ScrollInstance belt : belts) {
            belt.delete();
        }
    }
}
