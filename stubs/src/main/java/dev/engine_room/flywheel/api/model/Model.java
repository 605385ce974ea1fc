// Stand-in for Flywheel's Model: the meshes an instance is drawn with; here the quads it holds.
package dev.engine_room.flywheel.api.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;

public interface Model {
    List<BakedQuad> quads();
}
