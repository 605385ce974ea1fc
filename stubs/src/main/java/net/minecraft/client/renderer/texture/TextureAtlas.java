// Stand-in for Minecraft's TextureAtlas: sprites get the next free cell of a 32 x 32 grid by name.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas implements Function<ResourceLocation, TextureAtlasSprite> {
    private static final int CELLS = 32;

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    @Override
    public TextureAtlasSprite apply(ResourceLocation name) {
        // An unknown name gets a new cell here; the game's atlas returns its missing sprite.
        return sprites.computeIfAbsent(name, key -> {
            int cell = sprites.size();
            float u = (float) (cell % CELLS) / CELLS;
            float v = (float) (cell / CELLS) / CELLS;
            return new TextureAtlasSprite(key, u, u + 1F / CELLS, v, v + 1F / CELLS);
        });
    }
}
