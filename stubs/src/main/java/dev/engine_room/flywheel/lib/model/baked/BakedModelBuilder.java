// Stand-in for Flywheel's BakedModelBuilder: turns a baked block model into a Flywheel model (its
// quads on every face, for no particular state).
package dev.engine_room.flywheel.lib.model.baked;

import java.util.ArrayList;
import java.util.List;

import dev.engine_room.flywheel.api.model.Model;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public class BakedModelBuilder {
    private final BakedModel model;

    public BakedModelBuilder(BakedModel model) {
        this.model = model;
    }

    public Model build() {
        List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, RandomSource.create()));
        for (Direction side : Direction.values()) {
            quads.addAll(model.getQuads(null, side, RandomSource.create()));
        }
        List<BakedQuad> held = List.copyOf(quads);
        return () -> held;
    }
}
