/*
 * Renders Create content near a portal and reads back the vertices that reach a BufferBuilder. The
 * first case builds a three-segment belt running north into a portal and puts one item past its
 * end. It passes the controller's items to IPCreatePortalBelts.noteClientItems, then runs Create's
 * BeltRenderer and expects the item's square to be clipped at the plane. The second case draws a
 * square straddling a portal's inner clipping plane through IPOutlinerPortalClip.render. Outside
 * any portal layer the outline must receive the caller's buffer; inside a pushed layer only the
 * kept half may arrive.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * What Create draws at a portal is cut at its plane: the items of a belt running into a portal
 * (through Create's belt renderer), and the outlines drawn inside a portal's view.
 */
@Tag("create")
class IPCreatePortalBeltsClientTest {
    private static final Item IRON = new Item(new Item.Properties()).named("minecraft:iron_ingot");

    private static BufferBuilder builder() {
        // Starts at 256 bytes and takes quads in the entity vertex format; buildOrThrow later
        // fails if nothing was written.
        return new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
    }

    @Test
    void aBeltsItemsAreCutAtThePortalPlane() {
        CreateScenes.portalPair(new BlockPos(300, 64, 10), new BlockPos(300, 64, -30));
        ServerLevel level = CreateScenes.end();
        // END at z 11 next to the portal at z 10, MIDDLE at 12, START at 13, where the controller
        // is read.
        BeltPart[] parts = {BeltPart.END, BeltPart.MIDDLE, BeltPart.START};
        for (int i = 0; i < 3; i++) {
            level.setBlock(new BlockPos(300, 65, 11 + i), AllBlocks.BELT.getDefaultState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BeltBlock.SLOPE, BeltSlope.HORIZONTAL).setValue(BeltBlock.PART, parts[i]), 3);
        }
        CreateScenes.tick(1);
        BeltBlockEntity controller = (BeltBlockEntity) level.getBlockEntity(new BlockPos(300, 65, 13));
        TransportedItemStack item = new TransportedItemStack(new ItemStack(IRON, 1));
        // Position 3.4 on a three-block belt lies 0.4 past its far end. Counted from the START
        // segment's south edge at z 14, the item's centre is at z 10.6, or -2.4 relative to the
        // controller at z 13.
        item.beltPosition = 3.4f;
        controller.getInventory().addItem(item);
        CreateScenes.tick(1);
        // The third argument is null here; this runs after the tick that takes the item in and
        // before the render.
        IPCreatePortalBelts.noteClientItems(controller, controller.getInventory().getTransportedItems(), null);

        BufferBuilder builder = builder();
        // Partial tick 0 and light 0; every render type goes to the same builder, so all of the
        // belt's vertices land in one place.
        new BeltRenderer().render(controller, 0, new PoseStack(), type -> builder, 0, OverlayTexture.NO_OVERLAY);

        // The item's square runs from z 13 - 2.65 to 13 - 2.15; the plane lies at z 10.5, 2.5 north
        // of the controller: the part beyond it is gone, the square ends on the plane.
        List<MeshData.Vertex> kept = builder.buildOrThrow().vertices;
        assertEquals(4, kept.size());
        float minZ = kept.stream().map(v -> v.z).min(Float::compare).orElseThrow();
        float maxZ = kept.stream().map(v -> v.z).max(Float::compare).orElseThrow();
        assertEquals(-2.5f, minZ, 1e-4);
        assertEquals(-2.15f, maxZ, 1e-4);
    }

    @Test
    void outlinesInAPortalViewAreCutAtItsPlane() {
        Portal portal = CreateScenes.portalPair(new BlockPos(320, 64, 10), new BlockPos(320, 64, -30));
        // Held in an array so the buffer below keeps reading the slot while later code swaps in a
        // fresh builder.
        BufferBuilder[] builder = {builder()};
        // Every getter returns the current builder and the draw calls do nothing, so written
        // vertices stay to be read.
        SuperRenderTypeBuffer buffer = new SuperRenderTypeBuffer() {
            public VertexConsumer getEarlyBuffer(RenderType type) { return builder[0]; }
            public VertexConsumer getBuffer(RenderType type) { return builder[0]; }
            public VertexConsumer getLateBuffer(RenderType type) { return builder[0]; }
            public void draw() { }
            public void draw(RenderType type) { }
        };
        Plane clip = portal.getInnerClipping();
        // The camera is off the plane, so positions written relative to it differ from world
        // positions.
        Vec3 camera = clip.pos().add(3, 1, 2);
        AtomicReference<SuperRenderTypeBuffer> handed = new AtomicReference<>();
        // A square across the plane, half a block to either side, drawn camera relative.
        Consumer<SuperRenderTypeBuffer> outline = b -> {
            handed.set(b);
            VertexConsumer consumer = b.getBuffer(RenderType.solid());
            // Perpendicular to both the normal and up, so it runs along the plane.
            Vec3 side = clip.normal().cross(new Vec3(0, 1, 0));
            // c[0] moves along the normal from -0.5 to 0.5 and c[1] along the plane, so the square
            // straddles the plane equally.
            for (double[] c : new double[][] {{-0.5, -0.5}, {0.5, -0.5}, {0.5, 0.5}, {-0.5, 0.5}}) {
                Vec3 at = clip.pos().add(clip.normal().scale(c[0])).add(side.scale(c[1])).subtract(camera);
                consumer.addVertex((float) at.x, (float) at.y, (float) at.z).setColor(-1);
            }
        };

        // Outside a portal view the outliner gets its own buffer.
        IPOutlinerPortalClip.render(new PoseStack(), buffer, camera, outline);
        assertSame(buffer, handed.get());
        // A fresh builder, so the vertices from the pass outside a portal view are not counted.
        builder[0] = builder();

        PortalRendering.pushPortalLayer(portal);
        // The layer is popped in finally so the portal layer stack is restored even if render
        // throws.
        try {
            IPOutlinerPortalClip.render(new PoseStack(), buffer, camera, outline);
        } finally {
            PortalRendering.popPortalLayer();
        }
        List<MeshData.Vertex> kept = builder[0].buildOrThrow().vertices;
        assertEquals(4, kept.size());
        for (MeshData.Vertex v : kept) {
            // Turns the camera-relative vertex back into world space and measures its distance
            // along the plane normal: the corners at -0.5 must have been moved to 0, and those at
            // 0.5 kept.
            double along = new Vec3(v.x, v.y, v.z).add(camera).subtract(clip.pos()).dot(clip.normal());
            assertTrue(along > -1e-4 && along < 0.5 + 1e-4, "kept on the plane's kept side, at " + along);
        }
    }
}
