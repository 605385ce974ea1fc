// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, which keeps the
// chunks sent over it, hands mod payloads from the client to their registered handlers and, where
// the server does not allow flight, kicks a player that floats with no blocks around it too long.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final List<ChunkPos> sentChunks = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        super(new Connection());
        this.player = player;
        connection.setListener(this);
    }

    /** The position requests sent to the client (x, y, z, yaw, pitch), oldest first. */
    private final List<double[]> teleports = new ArrayList<>();

    /** Sends the client where its player now is (ClientboundPlayerPositionPacket). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleports.add(new double[] {x, y, z, yRot, xRot});
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public List<double[]> teleports() {
        return teleports;
    }

    /** Ticks in a row the player has floated with no blocks around it. */
    private int aboveGroundTickCount;

    /**
     * One tick of the connection: where the server does not allow flight, a player that may not
     * fly, rides nothing and has had no blocks around it for more than 80 ticks is kicked.
     */
    public void tick() {
        if (!player.server.isFlightAllowed() && !player.getAbilities().mayfly && !player.isPassenger()
            && noBlocksAround(player)) {
            if (++aboveGroundTickCount > 80) {
                disconnect(Component.translatable("multiplayer.disconnect.flying"));
            }
        } else {
            aboveGroundTickCount = 0;
        }
    }

    /** Whether the box just around the entity and half a block under its feet holds only air. */
    private boolean noBlocksAround(Entity entity) {
        AABB box = entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
            BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!entity.level().getBlockState(pos).isAir()) {
                return false;
            }
        }
        return true;
    }

    /** Closes the connection: the player is told why and leaves the server's player list. */
    public void disconnect(Component reason) {
        player.sendSystemMessage(reason);
        player.server.getPlayerList().getPlayers().remove(player);
    }

    public List<ChunkPos> sentChunks() {
        return sentChunks;
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handleModdedPayload(this, player, packet.payload());
    }
}
