package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.portal.Portal;

/**
 * An elevator shaft through a flat portal: the chain over a pulley is found and saved, and the far
 * side of the shaft is kept loaded for a player near the pulley.
 */
@Tag("create")
class IPElevatorShaftTest {
    @Test
    void aFlatPortalUnderThePulleyMakesAShaftWhoseFarSideIsKeptLoaded() {
        // Out of the player's sight (no portal view loads its far side), within reach of the shaft's places:
        // a 3 x 3 portal lying flat at y 100 under a pulley at y 110, leading 60 blocks down in the nether.
        Portal portal = new Portal(Portal.ENTITY_TYPE, CreateScenes.overworld());
        portal.setOriginPos(new Vec3(184.5, 100, 0.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(1, 0, 0));
        portal.setSize(3, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(184.5, 40, 0.5));
        CreateScenes.overworld().addFreshEntity(portal);
        BlockPos pulley = new BlockPos(184, 110, 0);

        List<IPElevatorShaft> chain = IPElevatorShaft.findChain(CreateScenes.overworld(), pulley,
            new AABB(184, 104, 0, 185, 106, 1));
        assertEquals(1, chain.size());
        IPElevatorShaft shaft = chain.get(0);
        assertEquals(Level.NETHER, shaft.farDim());
        assertEquals(100, shaft.planeY());
        assertEquals(new BlockPos(0, -60, 0), shaft.shift());
        assertEquals(new Vec3(184.5, 45, 0.5), shaft.toFar(new Vec3(184.5, 105, 0.5)));
        assertEquals(chain, IPElevatorShaft.readChain(IPElevatorShaft.writeChain(chain)));

        // A car wider than the opening finds no shaft.
        assertTrue(IPElevatorShaft.findChain(CreateScenes.overworld(), pulley, new AABB(182, 104, -2, 187, 106, 3)).isEmpty());

        ServerPlayer player = CreateScenes.server().getPlayerList().getPlayers().get(0);
        assertFalse(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.NETHER, 13, 0));
        IPElevatorShaftLoading.update(CreateScenes.overworld(), pulley, chain);
        CreateScenes.tick(21);
        assertTrue(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.NETHER, 13, 0));
        IPElevatorShaftLoading.forget(CreateScenes.overworld(), pulley);
        CreateScenes.tick(21);
        assertFalse(ImmPtlChunkTracking.isPlayerWatchingChunk(player, Level.NETHER, 13, 0));
    }
}
