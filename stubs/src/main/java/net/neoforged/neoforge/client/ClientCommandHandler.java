// Stand-in for NeoForge's ClientCommandHandler: the client's own command dispatcher, made anew when
// the client joins a world (posting RegisterClientCommandsEvent). A typed line runs here, as the
// client's player, when its first word names a client command; otherwise it goes to the server.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private ClientCommandHandler() {
    }

    /** Makes the client's dispatcher and lets the mods register on it. */
    public static void refresh() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs the line when it names a client command; false when it does not. */
    public static boolean runCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String root = command.split(" ", 2)[0];
        if (Minecraft.getInstance().player == null
            || dispatcher.getRoot().getChildren().stream().noneMatch(node -> node.getName().equals(root))) {
            return false;
        }
        CommandSourceStack source = new ClientCommandSourceStack(Minecraft.getInstance().player);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
        return true;
    }
}
