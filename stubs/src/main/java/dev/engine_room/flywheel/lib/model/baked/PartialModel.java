// Stand-in for Flywheel's PartialModel: a named model part.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
    private final ResourceLocation location;
    private net.minecraft.client.resources.model.BakedModel bakedModel;

    private PartialModel(ResourceLocation location) {
        this.location = location;
    }

    public static PartialModel of(ResourceLocation location) {
        return new PartialModel(location);
    }

    /** The baked model of the part: the one set when models load, else an empty model. */
    public net.minecraft.client.resources.model.BakedModel get() {
        return bakedModel != null ? bakedModel : net.minecraft.client.Minecraft.getInstance().getBlockRenderer().getBlockModel(
            net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    public void set(net.minecraft.client.resources.model.BakedModel model) {
        bakedModel = model;
    }

    public ResourceLocation modelLocation() {
        return location;
    }
}
