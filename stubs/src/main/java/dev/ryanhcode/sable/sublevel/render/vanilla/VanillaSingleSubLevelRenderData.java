// Stand-in for Sable's VanillaSingleSubLevelRenderData: the render data of a one-block ship. It
// draws the block through its wrapper, lit from the ship's own level, and writes no vertices.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

public class VanillaSingleSubLevelRenderData extends SubLevelRenderData {
    private final ClientSubLevel subLevel;
    private final BlockPos pos;
    private final SingleBlockSubLevelWrapper wrapper = new SingleBlockSubLevelWrapper();

    public VanillaSingleSubLevelRenderData(ClientSubLevel subLevel, BlockPos pos) {
        this.subLevel = subLevel;
        this.pos = pos;
    }

    public ClientSubLevel getSubLevel() {
        return subLevel;
    }

    public SingleBlockSubLevelWrapper getWrapper() {
        return wrapper;
    }

    public void renderSingleBlock(RenderType layer, VertexConsumer consumer, Matrix4f modelView, double camX, double camY, double camZ) {
        wrapper.setup((ClientLevel) subLevel.getLevel(), camX, camY, camZ, pos, subLevel.getLevel().getBlockState(pos));
    }
}
