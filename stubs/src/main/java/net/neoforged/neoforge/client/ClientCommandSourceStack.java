// Stand-in for NeoForge's ClientCommandSourceStack: the source of a client command, the client's
// own player; feedback goes to that player's messages.
package net.neoforged.neoforge.client;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ClientCommandSourceStack extends CommandSourceStack {
    private final LocalPlayer player;

    public ClientCommandSourceStack(LocalPlayer player) {
        super(null, 0);
        this.player = player;
    }

    @Override
    public Entity getEntity() {
        return player;
    }

    @Override
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        player.sendSystemMessage(message.get());
    }

    @Override
    public void sendFailure(Component message) {
        player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
