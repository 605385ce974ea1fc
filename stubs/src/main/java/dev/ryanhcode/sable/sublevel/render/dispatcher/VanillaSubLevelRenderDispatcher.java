// Stand-in for Sable's VanillaSubLevelRenderDispatcher: draws the ships it is handed in the vanilla
// pipeline. A section layer draws the chunked ships and notes the layer for the one-block ships,
// which are drawn in the noted layers after the sections (that empties the set); the block entities
// are drawn at the ship's render pose through the renderer handed in, all but the global ones
// (drawn from anywhere), which this loop skips. With Pym loaded, a ship its RenderFrame finds out of
// view is skipped.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.misterblusky9.pym.api.client.RenderFrame;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaSingleSubLevelRenderData;

import java.util.LinkedHashSet;
import java.util.SequencedSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class VanillaSubLevelRenderDispatcher implements SubLevelRenderDispatcher {
    private final SequencedSet<RenderType> singleBlockLayers = new LinkedHashSet<>();

    public void renderSectionLayer(Iterable<ClientSubLevel> sublevels, RenderType renderType, ShaderInstance shader,
                                   double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection, float partialTicks) {
        for (ClientSubLevel ship : sublevels) {
            if (culled(ship)) {
                continue;
            }
            if (ship.getRenderData() instanceof VanillaChunkedSubLevelRenderData data) {
                data.renderChunkedSubLevel(renderType, shader, modelView, camX, camY, camZ);
            } else if (ship.getRenderData() instanceof VanillaSingleSubLevelRenderData) {
                singleBlockLayers.add(renderType);
            }
        }
    }

    public void renderAfterSections(Iterable<ClientSubLevel> sublevels, double camX, double camY, double camZ,
                                    Matrix4f modelView, Matrix4f projection, float partialTicks) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        while (!singleBlockLayers.isEmpty()) {
            RenderType layer = singleBlockLayers.removeFirst();
            for (ClientSubLevel ship : sublevels) {
                if (!culled(ship) && ship.getRenderData() instanceof VanillaSingleSubLevelRenderData data) {
                    data.renderSingleBlock(layer, buffers.getBuffer(layer), modelView, camX, camY, camZ);
                }
            }
        }
    }

    public void renderBlockEntities(Iterable<ClientSubLevel> sublevels, BlockEntityRenderer blockEntityRenderer,
                                    double camX, double camY, double camZ, float partialTick) {
        BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        for (ClientSubLevel ship : sublevels) {
            if (culled(ship)) {
                continue;
            }
            Pose3dc pose = ship.renderPose(partialTick);
            for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
                for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                    var renderer = dispatcher.getRenderer(blockEntity);
                    if (renderer != null && !renderer.shouldRenderOffScreen(blockEntity)) {
                        blockEntityRenderer.render(blockEntity, poseAt(pose, blockEntity.getBlockPos(), camX, camY, camZ),
                            partialTick, camX, camY, camZ);
                    }
                }
            }
        }
    }

    private static boolean culled(ClientSubLevel ship) {
        return ModList.get().isLoaded("pym") && !RenderFrame.mayBeVisible(ship);
    }

    /** The block's frame at the ship's pose, relative to the camera. */
    private static PoseStack poseAt(Pose3dc pose, BlockPos pos, double camX, double camY, double camZ) {
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pose.position().x() - camX, pose.position().y() - camY, pose.position().z() - camZ);
        poseStack.mulPose(new Quaternionf(pose.orientation()));
        poseStack.scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z());
        poseStack.translate(pos.getX() - pose.rotationPoint().x(), pos.getY() - pose.rotationPoint().y(), pos.getZ() - pose.rotationPoint().z());
        return poseStack;
    }
}
