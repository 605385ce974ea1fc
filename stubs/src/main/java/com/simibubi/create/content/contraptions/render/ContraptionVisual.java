// Stand-in for Create's ContraptionVisual: the Flywheel visual of a moving contraption: an
// embedding under the contraption's pose, whose structure is built from the client contraption
// and refreshed before each frame.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class ContraptionVisual<E extends AbstractContraptionEntity> implements DynamicVisual {
    protected final E entity;
    protected final VisualEmbedding embedding;

    public ContraptionVisual(VisualizationContext ctx, E entity, float partialTick) {
        this.entity = entity;
        this.embedding = ctx instanceof VisualEmbedding parent ? parent : null;
    }

    protected void setupStructure(ClientContraption contraption) {
    }

    @Override
    public void beginFrame(DynamicVisual.Context context) {
    }

    @Override
    public void delete() {
    }
}
