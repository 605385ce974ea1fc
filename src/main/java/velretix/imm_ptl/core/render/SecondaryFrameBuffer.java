/*
 * An extra frame buffer with depth, made or resized to the size asked for before each use.
 */
package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public class SecondaryFrameBuffer {
    @Nullable
    public RenderTarget fb;

    public void prepare(int width, int height) {
        if (fb == null) {
            fb = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        } else if (fb.width != width || fb.height != height) {
            fb.resize(width, height, Minecraft.ON_OSX);
        }
    }
}
