/*
 * Checks two things about Sable's chunked ship render data. First, a straddling ship's sections
 * are read from the ship's own level even when the section dispatcher was built for the nether.
 * Second, after a held ship is tracked again in another plot slot, one compile pass builds exactly
 * sixteen of its new copy's sections. Each test joins the local server first so MINECRAFT.level is
 * set.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.mixin.client.render.IESectionRenderDispatcher;
import velretix.q_misc_util.my_util.DQuaternion;

/** With Sable, a ship's chunked sections are compiled from its own level, and built at once after a hand-off. */
@Tag("sable")
class SableChunkedRenderDataSableTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    @BeforeEach
    void join() {
        MINECRAFT.joinLocalServer(TestGame.get().player());
    }

    @Test
    void sectionsAreCompiledFromTheShipsOwnLevel() {
        ClientLevel nether = ClientWorldLoader.getWorld(Level.NETHER);
        ClientSubLevel ship = TestShips.clientStraddle(MINECRAFT.level, Level.NETHER, 100_098, DQuaternion.identity);
        BlockPos block = new BlockPos(100_098 * 16, 64, 0);
        // The stone is placed only in the overworld, at the ship's plot corner. Reading stone back
        // from the compiled region proves the blocks came from the ship's level.
        MINECRAFT.level.setBlock(block, Blocks.STONE.defaultBlockState(), 3);
        // The dispatcher is given the nether, so the level the blocks are read from differs from
        // the dispatcher's own level.
        SectionRenderDispatcher dispatcher = new SectionRenderDispatcher(nether, new SectionBufferBuilderPack());
        VanillaChunkedSubLevelRenderData data = new VanillaChunkedSubLevelRenderData(ship, dispatcher, 1);

        data.compileSections(PrioritizeChunkUpdates.NONE, new RenderRegionCache(), new Camera());
        // Pending uploads are flushed so the compiled section can be read back.
        dispatcher.uploadAllPendingUploads();
        assertSame(Blocks.STONE, data.allRenderSections().get(0).getCompiled().region.getBlockState(block).getBlock());
        // The dispatcher itself must stay as built, still on the nether. Its fixed buffers must be
        // the client's render-buffer pack, not the new pack passed to its constructor.
        assertSame(nether, ((IESectionRenderDispatcher) dispatcher).ip_getLevel());
        assertSame(MINECRAFT.renderBuffers().fixedBufferPack(), dispatcher.getFixedBuffers());
    }

    /** A held ship tracked again in another slot has its new copy's sections built at once, 16 a pass. */
    @Test
    void aShipHandedOffToAnotherSlotIsBuiltAtOnce() {
        ClientLevel level = MINECRAFT.level;
        ClientSubLevel held = TestShips.clientStraddle(level, Level.NETHER, 100_099, DQuaternion.identity);
        // Holding the old slot at (100_099, 0) makes the tracking packet below a hand-off into
        // slot (100_101, 0).
        assertTrue(IPStraddleHandoffLatch.deferRemoval(level, 100_099, 0));
        UUID id = held.getUniqueId();
        // A packet with the same id but another slot adds a second copy there, with a one-block
        // bounding box.
        new ClientboundStartTrackingSubLevelPacket(ChunkPos.asLong(100_101, 0), id, new ChunkPos(100_101, 0), 4,
            new BoundingBox3d(100_101 * 16, 64, 0, 100_101 * 16 + 1, 65, 1), held.logicalPose()).handle(() -> level);
        ClientSubLevel copy = (ClientSubLevel) ClientSubLevelContainer.getContainer(level).getSubLevel(100_101, 0);
        VanillaChunkedSubLevelRenderData data =
            new VanillaChunkedSubLevelRenderData(copy, new SectionRenderDispatcher(level, new SectionBufferBuilderPack()), 20);

        data.compileSections(PrioritizeChunkUpdates.NONE, new RenderRegionCache(), new Camera());
        // The count must be exactly 16 after a single compileSections call; sections not built
        // stay UNCOMPILED.
        assertEquals(16, data.allRenderSections().stream()
            .filter(section -> section.getCompiled() != SectionRenderDispatcher.CompiledSection.UNCOMPILED).count());
    }
}
