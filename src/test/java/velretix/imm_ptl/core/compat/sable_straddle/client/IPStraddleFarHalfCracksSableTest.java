/*
 * Checks that a block being broken on a straddling ship's far half gets its crack drawn at the
 * spot the portal shows. The test builds a client straddle from the nether into the overworld and
 * puts stone on the ship's plot. It gives stone a one-quad model and records a stage-3 destruction
 * entry straight in the nether level renderer's map. It then renders one frame and reads the
 * crumbling buffer for that same stage. That buffer's quad must sit at the home corner carried
 * through the portal, relative to the camera.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.mixin_sable.IPLevelRendererDestructionAccessor;
import velretix.q_misc_util.my_util.DQuaternion;

/** With Sable, a block being broken on a straddling ship's far half is cracked where the portal shows it. */
@Tag("sable")
class IPStraddleFarHalfCracksSableTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    @Test
    void theFarHalfsCrackIsDrawnThroughThePortal() {
        MINECRAFT.joinLocalServer(TestGame.get().player());
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        // With the identity rotation, the expected corner differs from the home one only by a
        // shift: x gains 199.5 and z gains 1.5.
        TestShips.clientStraddle(nether, Level.OVERWORLD, 100_103, DQuaternion.identity);
        // 100_103 * 16 is the first block column of plot chunk 100_103, the chunk the straddle was
        // built on.
        BlockPos pos = new BlockPos(100_103 * 16, 64, 1);
        BlockState stone = Blocks.STONE.defaultBlockState();
        // Flag 3 is the usual neighbour-update plus send-to-clients pair.
        nether.setBlock(pos, stone, 3);
        // With this model the crack mesh is exactly one quad of four vertices, which the size
        // check below relies on.
        MINECRAFT.getBlockRenderer().setBlockModel(stone, cornerQuadModel());
        BlockDestructionProgress progress = new BlockDestructionProgress(7, pos);
        // Progress 3 selects DESTROY_TYPES.get(3), the buffer read back after the frame.
        progress.setProgress(3);
        ((IPLevelRendererDestructionAccessor) ClientWorldLoader.getWorldRenderer(Level.NETHER)).ip_getDestructionProgress()
            .computeIfAbsent(pos.asLong(), key -> new TreeSet<>()).add(progress);

        // The far half is drawn within this frame, and its crack with it.
        MINECRAFT.gameRenderer.renderLevel(DeltaTracker.of(1));
        MeshData crack = ((BufferBuilder) MINECRAFT.renderBuffers().crumblingBufferSource()
            .getBuffer(ModelBakery.DESTROY_TYPES.get(3))).build();
        // the block's corner (0, 80, -1) at home is at (199.5, 80, 0.5) past the portal
        Vec3 camera = MINECRAFT.gameRenderer.getMainCamera().getPosition();
        assertEquals(4, crack.vertices.size());
        // Crack vertices are relative to the camera, so each expected world coordinate has the
        // camera position subtracted.
        assertEquals(199.5 - camera.x, crack.vertices.get(0).x, 1e-3);
        assertEquals(80 - camera.y, crack.vertices.get(0).y, 1e-3);
        assertEquals(0.5 - camera.z, crack.vertices.get(0).z, 1e-3);
    }

    /** One quad not tied to a face, its first corner at the block's corner. */
    private static BakedModel cornerQuadModel() {
        // There are 8 ints per vertex, the stride of the block vertex format, for 4 vertices. Slot
        // 0 holds x, slot 2 holds z, and y stays 0.
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            // Corners are i=0 (0,0,0), i=1 (1,0,0), i=2 (1,0,1) and i=3 (0,0,1). This makes a
            // square on the block's floor whose first corner is the block's own corner.
            vertices[i * 8] = Float.floatToRawIntBits(i == 1 || i == 2 ? 1 : 0);
            vertices[i * 8 + 2] = Float.floatToRawIntBits(i >= 2 ? 1 : 0);
        }
        // Tint index -1 leaves the quad untinted.
        BakedQuad quad = new BakedQuad(vertices, -1, Direction.UP, null, true, true);
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
                // The quad is returned only for the null side, so it is drawn once as an unculled
                // quad rather than once for each face.
                return side == null ? List.of(quad) : List.of();
            }

            @Override
            public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
                return ChunkRenderTypeSet.none();
            }
        };
    }
}
