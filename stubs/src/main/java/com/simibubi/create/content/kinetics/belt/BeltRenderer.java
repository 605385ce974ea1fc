// Stand-in for Create's BeltRenderer: which part model a belt segment is drawn with (diagonal or
// flat; start, end or middle; top or bottom half), and the scrolling texture of a belt's colour.
// Drawing the part models is plain; a controller's items are drawn as one flat square each, half
// a block wide, at their place along the belt.
package com.simibubi.create.content.kinetics.belt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import org.jetbrains.annotations.Nullable;

public class BeltRenderer extends SafeBlockEntityRenderer<BeltBlockEntity> {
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

    @Override
    protected void renderSafe(BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        BeltSlope slope = state.getValue(BeltBlock.SLOPE);
        BeltPart part = state.getValue(BeltBlock.PART);
        boolean diagonal = slope == BeltSlope.UPWARD || slope == BeltSlope.DOWNWARD;
        for (boolean bottom : new boolean[] {false, true}) {
            // The part models are only looked up here and never drawn, while Create's renderer
            // draws the segment's model itself wherever Flywheel visuals are not in use.
            getBeltPartial(diagonal, part == BeltPart.START, part == BeltPart.END, bottom);
        }
        if (be.isController()) {
            renderItems(be, partialTicks, ms, buffer, light, overlay);
        }
    }

    protected void renderItems(BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        Direction facing = be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        BeltSlope slope = be.getBlockState().getValue(BeltBlock.SLOPE);
        Vec3 start = Vec3.atLowerCornerOf(facing.getNormal()).scale(-0.5).add(0.5, 15.0 / 16.0, 0.5);
        // The stub's controller draws its items straight from the inventory, with no null check,
        // so a controller with no level is expected never to reach here.
        for (TransportedItemStack transported : be.getInventory().getTransportedItems()) {
            renderItem(be, partialTicks, ms, buffer, light, overlay, facing, facing.getNormal(), slope, 0,
                false, facing.getAxis() == Direction.Axis.X, transported, start);
        }
    }

    private void renderItem(BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                            int light, int overlay, Direction beltFacing, Vec3i baseOffset, BeltSlope slope,
                            int sideOffset, boolean trackingUpwards, boolean alongFirst,
                            TransportedItemStack transported, Vec3 localPos) {
        // The raw beltPosition is used, while Create eases between prevBeltPosition and
        // beltPosition by partialTicks. The slope, side offset and tracking arguments are ignored,
        // so items on a slope stay level.
        Vec3 at = localPos.add(Vec3.atLowerCornerOf(baseOffset).scale(transported.beltPosition));
        Matrix4f pose = ms.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.cutout());
        // The item is drawn as one untextured square half a block wide (UV fixed at 0,0), while
        // Create draws the item's real model.
        float[][] corners = {{-0.25f, -0.25f}, {-0.25f, 0.25f}, {0.25f, 0.25f}, {0.25f, -0.25f}};
        for (float[] corner : corners) {
            Vector3f vertex = pose.transformPosition(new Vector3f((float) at.x + corner[0], (float) at.y, (float) at.z + corner[1]));
            consumer.addVertex(vertex.x, vertex.y, vertex.z)
                .setColor(-1).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        }
    }
}
