// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection and the
// system messages it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), getScoreboardName());
    }

    /** The player's op level: the owner of a local game with cheats on has 4. */
    public int permissionLevel = 4;

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** Whether the player has left the server's player list. */
    public boolean hasDisconnected() {
        return !server.getPlayerList().getPlayers().contains(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves this player, the same object, into the level at the place; into another level, the client is sent there. */
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        boolean otherLevel = to != level();
        if (otherLevel) {
            level().onEntityRemoved(this);
            to.addFreshEntity(this);
        }
        setYRot(yRot);
        setXRot(xRot);
        moveTo(x, y, z);
        if (otherLevel) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(to.dimension()));
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    /** Mounting sends the client a position request, at the seat the vehicle puts the player on. */
    @Override
    public boolean startRiding(net.minecraft.world.entity.Entity vehicle, boolean force) {
        if (!super.startRiding(vehicle, force)) {
            return false;
        }
        connection.teleport(getX(), getY(), getZ(), getYRot(), getXRot());
        return true;
    }

    /** Dismounting sends the client a position request where the player stands. */
    @Override
    public void stopRiding() {
        net.minecraft.world.entity.Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null) {
            connection.teleport(getX(), getY(), getZ(), getYRot(), getXRot());
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** The system messages sent to this player, oldest first. */
    public List<Component> getMessages() {
        return messages;
    }
}
