// Stand-in for Minecraft's DynamicTexture: a texture drawn from pixels in memory; it has an id and
// its pixels, and uploads nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final NativeImage pixels;

    public DynamicTexture(int width, int height, boolean calloc) {
        this.pixels = new NativeImage(width, height, calloc);
    }

    public int getId() {
        return id;
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    @Override
    public void close() {
    }
}
