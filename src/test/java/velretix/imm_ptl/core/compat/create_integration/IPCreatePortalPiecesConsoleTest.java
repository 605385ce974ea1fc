package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static velretix.imm_ptl.core.TestGame.run;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceTargets;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Pieces against a frame lit at the console: the client's worlds get the chunks the player watches,
 * the frame's far side among them, so the pieces find their far cells, and a far section built in a
 * frame gets the drawn ones.
 */
@Tag("sable-create")
class IPCreatePortalPiecesConsoleTest {
    /** Lights a frame at x .. x + 3, z 16, puts the blocks before it, and ticks with the player facing it. */
    private static Portal litFrameWith(int x, String... blocks) {
        ServerTeleportationManager.of(TestGame.get().server()).forceTeleportPlayer(TestGame.get().player(), Level.OVERWORLD,
            new Vec3(x + 1.5, 64, 22.5));
        run("/fill " + x + " 64 16 " + (x + 3) + " 68 16 minecraft:obsidian", "/fill " + (x + 1) + " 65 16 " + (x + 2) + " 67 16 minecraft:air",
            "/setblock " + (x + 1) + " 65 16 minecraft:fire", "/tp " + (x + 1.5) + " 64 22.5 180 0");
        run(blocks);
        run("tick 12");
        return TestGame.get().server().overworld().getEntitiesOfClass(Portal.class, new AABB(new BlockPos(x + 1, 65, 16))).get(0);
    }

    /** The far cell of the portal's cell at x, 65, 16. */
    private static BlockPos far(Portal portal, int x) {
        return BlockPos.containing(portal.transformPoint(new Vec3(x + 0.5, 65.5, 16.5)));
    }

    @Test
    void aShaftAndAPipeAgainstALitFrameGetTheirPiecesBeyond() {
        Portal portal = litFrameWith(61440, "/setblock 61441 65 17 create:shaft[axis=z]",
            "/setblock 61442 65 17 create:fluid_pipe[north=true,south=true]");
        List<Item> items = new ArrayList<>();
        for (int x = 61441; x <= 61442; x++) {
            IPPortalPieceTargets.Piece piece = IPPortalPieceTargets.at(ClientWorldLoader.getWorld(Level.NETHER), far(portal, x));
            items.add(piece == null ? null : piece.item());
        }
        assertEquals(List.of(AllBlocks.SHAFT.asItem(), AllBlocks.FLUID_PIPE.asItem()), items, "the pieces beyond the shaft and the pipe");
    }

    /** The far section is built in the frame that draws the portal's view, with the track's stub (its model's quad past the face). */
    @Test
    void aPortalTracksStubIsBuiltIntoTheFarSection() {
        BakedQuad quad = flatQuad();
        for (TrackShape shape : TrackShape.values()) {
            Minecraft.getInstance().getBlockRenderer().setBlockModel(AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, shape), new BakedModel() {
                @Override
                public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
                    return side == null ? List.of(quad) : List.of();
                }

                @Override
                public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
                    return ChunkRenderTypeSet.of(RenderType.cutout());
                }
            });
        }
        SectionPos section = SectionPos.of(far(litFrameWith(65536, "/setblock 65537 65 17 create:track[shape=portal_north]"), 65537));
        var built = ClientWorldLoader.getWorldRenderer(Level.NETHER).builtSection(section.x(), section.y(), section.z());
        assertEquals(4, built.get(RenderType.cutout()).build().vertices.size());
    }

    /** A flat quad over the block and one block around it, which a clip at a face keeps a strip of. */
    private static BakedQuad flatQuad() {
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            vertices[i * 8] = Float.floatToRawIntBits(i == 1 || i == 2 ? 2 : -1);
            vertices[i * 8 + 2] = Float.floatToRawIntBits(i >= 2 ? 2 : -1);
        }
        return new BakedQuad(vertices, -1, Direction.UP, null, true, true);
    }
}
