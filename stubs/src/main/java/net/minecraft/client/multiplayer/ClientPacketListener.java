// Stand-in for Minecraft's ClientPacketListener: the client end of the game connection; it sends
// to the server, hands mod payloads from the server to their registered handlers, and keeps the
// chunks it was sent by the dimension of the world current when each came, their blocks put in that
// world in place of those it had there.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;
    private final Map<ResourceKey<Level>, Set<ChunkPos>> receivedChunks = new HashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            receivedChunks.computeIfAbsent(level.dimension(), d -> new HashSet<>()).add(packet.pos());
            level.blocksIn(packet.pos()).keySet().stream().filter(pos -> !packet.blocks().containsKey(pos))
                .forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 0));
            packet.blocks().forEach((pos, state) -> level.setBlock(pos, state, 0));
            level.getChunkSource().replaceWithPacketData(packet.pos().x, packet.pos().z);
        }
    }

    @Override
    public void handleBlockDestruction(ClientboundBlockDestructionPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.destroyBlockProgress(packet.id(), packet.pos(), packet.progress());
        }
    }

    /** The server placed the player: the client's player takes the position and rotation. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        }
    }

    /**
     * The server moved the player into another dimension: the client's player goes into the client's
     * world of it, the one a level renderer draws (a new world with its renderer when none does).
     */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || player.level().dimension() == packet.dimension()) {
            return;
        }
        LevelRenderer renderer = LevelRenderer.drawing(packet.dimension());
        if (renderer == null) {
            renderer = new LevelRenderer(minecraft);
            renderer.setLevel(new ClientLevel(packet.dimension()));
        }
        player.level().onEntityRemoved(player);
        player.setLevel(renderer.getLevel());
        renderer.getLevel().addFreshEntity(player);
        minecraft.level = renderer.getLevel();
        minecraft.levelRenderer = renderer;
    }

    public Set<ChunkPos> receivedChunks(ResourceKey<Level> dimension) {
        return receivedChunks.getOrDefault(dimension, Set.of());
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handleModdedPayload(this, null, packet.payload());
    }
}
