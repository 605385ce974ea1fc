// Stand-in for Create's ClientContraption: the client's drawing data of one contraption, with the
// block entities it draws.
package com.simibubi.create.content.contraptions.render;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

import com.simibubi.create.content.contraptions.Contraption;

public class ClientContraption {
    private final Contraption contraption;

    /** The contraption's block entities that are drawn, in drawing order. */
    public final List<BlockEntity> renderedBlockEntityView = new ArrayList<>();

    public ClientContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    /** Which of the drawn block entities are drawn this frame: all of them. */
    public BitSet getAndAdjustShouldRenderBlockEntities() {
        BitSet shouldRender = new BitSet();
        shouldRender.set(0, renderedBlockEntityView.size());
        return shouldRender;
    }
}
