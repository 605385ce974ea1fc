// Stand-in for Create's ContraptionVisual: the Flywheel visual of a moving contraption: an
// embedding under the contraption's pose, whose structure is built from the client contraption
// and refreshed before each frame, when its matrices are set from the entity's pose.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractEntityVisual;

public class ContraptionVisual<E extends AbstractContraptionEntity> extends AbstractEntityVisual<E> implements DynamicVisual {
    protected final VisualEmbedding embedding;

    public ContraptionVisual(VisualizationContext ctx, E entity, float partialTick) {
        super(ctx, entity, partialTick);
        this.embedding = ctx instanceof VisualEmbedding parent ? parent : null;
    }

    protected void setupStructure(ClientContraption contraption) {
    }

    @Override
    public void beginFrame(DynamicVisual.Context context) {
        setEmbeddingMatrices(context.partialTick());
    }

    /** Sets the embedding's matrices from the entity's pose at the partial tick; plain, nothing is drawn. */
    protected void setEmbeddingMatrices(float partialTick) {
    }

    @Override
    public void delete() {
    }
}
