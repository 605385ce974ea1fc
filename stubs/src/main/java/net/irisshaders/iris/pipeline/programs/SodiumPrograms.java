// Stand-in for Iris's SodiumPrograms: a pipeline's terrain programs for Sodium; made, they switch
// Sodium to Iris's extended vertex format.
package net.irisshaders.iris.pipeline.programs;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;

public class SodiumPrograms {
    public SodiumPrograms() {
        WorldRenderingSettings.INSTANCE.setVertexFormat(ChunkVertexType.EXTENDED);
    }
}
