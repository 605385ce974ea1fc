// Stand-in for Minecraft's ModelBakery: only the ten render types of the block-breaking crack stages.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.RenderType;

public class ModelBakery {
    public static final List<RenderType> DESTROY_TYPES =
        IntStream.range(0, 10).mapToObj(stage -> new RenderType("crumbling_destroy_stage_" + stage)).toList();
}
