package velretix.imm_ptl.core.teleportation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

class ServerTeleportationManagerTest {
    private static boolean refuseTravel;

    static {
        NeoForge.EVENT_BUS.addListener(EntityTravelToDimensionEvent.class, event -> {
            if (refuseTravel) {
                event.setCanceled(true);
            }
        });
    }

    private final MinecraftServer server = TestGame.get().server();
    private final ServerPlayer player = TestGame.get().player();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    private ThrownEnderpearl throwIntoNether() {
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        nether.setBlock(new BlockPos(5, 60, 5), Blocks.STONE.defaultBlockState(), 3);
        ThrownEnderpearl pearl = new ThrownEnderpearl(ThrownEnderpearl.TYPE, nether);
        pearl.setOwner(player);
        pearl.setPos(5.5, 61.5, 5.5);
        pearl.setDeltaMovement(new Vec3(0, -1, 0));
        nether.addFreshEntity(pearl);
        return pearl;
    }

    @Test
    void anEnderPearlInAnotherDimensionTakesItsOwnerThereAsTheSamePlayer() {
        ThrownEnderpearl pearl = throwIntoNether();
        server.tickServer();

        assertTrue(pearl.isRemoved());
        assertSame(nether, player.level());
        assertSame(player, nether.getEntity(player.getUUID()));
        assertEquals(new Vec3(5.5, 61.5, 5.5), player.position());
    }

    @Test
    void aCancelledTravelLeavesTheOwnerWhereItWas() {
        throwIntoNether();
        refuseTravel = true;
        try {
            server.tickServer();
        } finally {
            refuseTravel = false;
        }
        assertSame(server.overworld(), player.level());
    }
}
