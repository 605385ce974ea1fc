// Stand-in for Create's AllSpriteShifts: the scrolling textures the project draws with.
package com.simibubi.create;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public final class AllSpriteShifts {
    public static final SpriteShiftEntry ELEVATOR_BELT = new SpriteShiftEntry(
        sprite("block/elevator_belt", 0, 0.5F), sprite("block/elevator_belt_scroll", 0.5F, 1));

    /**
     * These UVs are fixed here, while Create reads its shift sprites from the stitched atlas.
     */
    private static TextureAtlasSprite sprite(String path, float v0, float v1) {
        return new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath("create", path), 0, 1, v0, v1);
    }

    private AllSpriteShifts() {
    }
}
