// Stand-in for Minecraft's CommandSourceStack: who runs a command. Here always a player, with the
// permission level the host gives it; feedback goes to the player's messages, failures in red.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;
    @Nullable
    private final ServerLevel level;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this(player, permissionLevel, null);
    }

    private CommandSourceStack(ServerPlayer player, int permissionLevel, @Nullable ServerLevel level) {
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.level = level;
    }

    /** The same source acting in another level (at the same coordinates). */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(player, permissionLevel, level);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        return player;
    }

    public ServerLevel getLevel() {
        return level != null ? level : player.serverLevel();
    }

    public Vec3 getPosition() {
        return player.position();
    }

    public MinecraftServer getServer() {
        return player.server;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        player.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
