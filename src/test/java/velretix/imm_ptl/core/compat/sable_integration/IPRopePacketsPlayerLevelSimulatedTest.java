/*
 * Sends a Simulated rope packet and then its stop packet to the player, with redirection forced to
 * a dimension other than the player's. The rope map of that client world gains the rope's points,
 * while the home world's map stays empty. The stop packet empties the other world's map again.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeStoppedPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * Simulated's rope packets sent for another dimension than the player's are handled in that
 * dimension's client world.
 */
@Tag("simulated")
class IPRopePacketsPlayerLevelSimulatedTest {
    @Test
    void ropePacketsForAnotherDimensionAreHandledInItsWorld() {
        ServerPlayer player = TestGame.get().player();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(player);
        ClientLevel home = minecraft.level;
        // This is the End when home is the nether, otherwise the nether.
        Level other = ClientWorldLoader.getWorld(home.dimension() == Level.NETHER ? Level.END : Level.NETHER);
        UUID rope = UUID.randomUUID();
        List<Vec3> points = List.of(new Vec3(1, 70, 2), new Vec3(1, 68, 4));

        send(player, other, new ClientboundRopeDataPacket(rope, points));
        assertEquals(Map.of(rope, points), ClientboundRopeDataPacket.ropes(other));
        // An empty home map shows the data packet was not handled in the player's current world.
        assertEquals(Map.of(), ClientboundRopeDataPacket.ropes(home));
        send(player, other, new ClientboundRopeStoppedPacket(rope));
        assertEquals(Map.of(), ClientboundRopeDataPacket.ropes(other));
    }

    private static void send(ServerPlayer player, Level level, CustomPacketPayload packet) {
        // The send runs inside withForceRedirect for the server level of the chosen dimension, so
        // the packet goes out redirected to that dimension.
        PacketRedirection.withForceRedirect(TestGame.get().server().getLevel(level.dimension()),
            () -> player.connection.send(new ClientboundCustomPayloadPacket(packet)));
    }
}
