/*
 * Checks how a belt end beside a portal is modelled. The first case places a north-facing belt end
 * against a Z-axis portal placeholder on the client and builds its BeltVisual. It then expects
 * PLAIN.made to report 1 for each straight partial and for that partial's half model. The second
 * case swaps a belt partial's baked model for the single quad from top(). It checks that halfModel
 * cuts that quad at the block's middle: on the x axis for rotation 0, and on the model's z axis
 * for rotation 90.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltVisual;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * A belt end against a portal is drawn as the half of its model on its own side of the plane: a
 * quad across the block is cut at the middle, the part beyond is dropped.
 */
@Tag("create")
class IPCreatePortalBeltLookTest {
    /** The belt's top face, one quad over the whole block at y = 1 (x, y, z, colour, u, v, light, normal). */
    private static BakedQuad top() {
        // Corners of the top face at y = 1, going round the unit square from the north-west
        // corner.
        float[][] corners = {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
        // Four vertices of eight ints each; the colour, light and normal slots (offsets 3, 6 and
        // 7) are left at zero.
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            vertices[i * 8] = Float.floatToRawIntBits(corners[i][0]);
            vertices[i * 8 + 1] = Float.floatToRawIntBits(corners[i][1]);
            vertices[i * 8 + 2] = Float.floatToRawIntBits(corners[i][2]);
            // The texture coordinates copy x and z, so u and v run from 0 to 1 across the face
            // just as the position does.
            vertices[i * 8 + 4] = Float.floatToRawIntBits(corners[i][0]);
            vertices[i * 8 + 5] = Float.floatToRawIntBits(corners[i][2]);
        }
        // Tint index -1 leaves the quad untinted; no sprite is given.
        return new BakedQuad(vertices, -1, Direction.UP, null, true, true);
    }

    @Test
    void aBeltEndAtAPortalIsDrawnStraightWithItsHalfOnItsOwnSide() {
        CreateScenes.server();
        ClientLevel client = Minecraft.getInstance().level;
        // Flag 2 sends the change to the client without neighbour updates; the portal block sits
        // at z 40, and the belt end at z 41 faces north into it.
        client.setBlock(new BlockPos(30, 65, 40), PortalPlaceholderBlock.instance.defaultBlockState()
            .setValue(PortalPlaceholderBlock.AXIS, Direction.Axis.Z), 2);
        client.setBlock(new BlockPos(30, 65, 41), AllBlocks.BELT.getDefaultState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).setValue(BeltBlock.PART, BeltPart.END), 2);
        // The context's single method is supplied as a lambda returning BlockPos.ZERO.
        VisualizationContext context = () -> BlockPos.ZERO;

        // Built only for what constructing it does; the visual itself is not kept.
        new BeltVisual(context, (BeltBlockEntity) client.getBlockEntity(new BlockPos(30, 65, 41)), 0);
        for (boolean bottom : new boolean[] {true, false}) {
            PartialModel straight = IPCreatePortalBeltLook.straight(bottom);
            assertEquals(1, VisualizationContext.PLAIN.made(Models.partial(straight)));
            // The half is asked for at rotation 180 with the portal to the north, where it lies
            // from the belt end.
            assertEquals(1, VisualizationContext.PLAIN.made(IPCreatePortalBeltLook.halfModel(straight, 180, Direction.NORTH)));
        }
    }

    @Test
    void theHalfBeyondThePlaneIsCutAway() {
        PartialModel belt = BeltRenderer.getBeltPartial(false, true, false, false);
        // Only the up side yields a quad, so the half model has exactly one quad to cut; no render
        // types are claimed.
        belt.set(new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
                return side == Direction.UP ? List.of(top()) : List.of();
            }

            @Override
            public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
                return ChunkRenderTypeSet.none();
            }
        });

        // The portal lies east: the west half stays, from x 0 to the middle.
        Model half = IPCreatePortalBeltLook.halfModel(belt, 0, Direction.EAST);
        // The quad spans x 0 to 1, so a cut at x 0.5 keeps one quad rather than dropping it.
        assertEquals(1, half.quads().size());
        int[] kept = half.quads().get(0).getVertices();
        float maxX = 0;
        for (int i = 0; i < 4; i++) {
            maxX = Math.max(maxX, Float.intBitsToFloat(kept[i * 8]));
        }
        // The two corners at x 1 are moved onto the plane, giving 0.5.
        assertEquals(0.5f, maxX);
        // A model turned by 90 degrees is cut in its own axes: east in the world is south in the model.
        int[] turned = IPCreatePortalBeltLook.halfModel(belt, 90, Direction.EAST).quads().get(0).getVertices();
        float maxZ = 0;
        float turnedMaxX = 0;
        for (int i = 0; i < 4; i++) {
            turnedMaxX = Math.max(turnedMaxX, Float.intBitsToFloat(turned[i * 8]));
            maxZ = Math.max(maxZ, Float.intBitsToFloat(turned[i * 8 + 2]));
        }
        // x still reaches 1: the rotated cut leaves x alone and clamps z at 0.5 instead.
        assertEquals(1f, turnedMaxX);
        assertEquals(0.5f, maxZ);
    }
}
