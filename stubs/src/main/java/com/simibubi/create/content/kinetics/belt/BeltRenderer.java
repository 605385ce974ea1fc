// Stand-in for Create's BeltRenderer: which part model a belt segment is drawn with (diagonal or
// flat; start, end or middle; top or bottom half), and the scrolling texture of a belt's colour.
package com.simibubi.create.content.kinetics.belt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

public class BeltRenderer {
    private static final ResourceLocation BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final Map<String, PartialModel> PARTIALS = new ConcurrentHashMap<>();
    private static final Map<String, SpriteShiftEntry> SHIFTS = new ConcurrentHashMap<>();

    public static PartialModel getBeltPartial(boolean diagonal, boolean start, boolean end, boolean bottom) {
        String name = (diagonal ? "diagonal_" : "") + (start ? "start" : end ? "end" : "middle") + (bottom ? "_bottom" : "");
        return PARTIALS.computeIfAbsent(name, n -> PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/belt/" + n)));
    }

    public static SpriteShiftEntry getSpriteShiftEntry(@Nullable DyeColor color, boolean diagonal, boolean bottom) {
        String name = (color == null ? "" : color.getSerializedName() + "_") + (diagonal ? "belt_diagonal" : bottom ? "belt_offset" : "belt");
        return SHIFTS.computeIfAbsent(name, n -> {
            TextureAtlasSprite original = Minecraft.getInstance().getTextureAtlas(BLOCKS).apply(ResourceLocation.fromNamespaceAndPath("create", "block/" + n));
            TextureAtlasSprite scrolled = Minecraft.getInstance().getTextureAtlas(BLOCKS).apply(ResourceLocation.fromNamespaceAndPath("create", "block/" + n + "_scroll"));
            return new SpriteShiftEntry(original, scrolled);
        });
    }
}
