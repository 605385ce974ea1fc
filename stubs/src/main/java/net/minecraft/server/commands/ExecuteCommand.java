// Stand-in for Minecraft's /execute, its "in <dimension> run <command>" form only: runs the command
// as the same source acting in that dimension, at the same coordinates.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;

public final class ExecuteCommand {
    private ExecuteCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("execute")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("in")
                .then(Commands.argument("dimension", DimensionArgument.dimension())
                    .then(Commands.literal("run")
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                            .executes(context -> dispatcher.execute(StringArgumentType.getString(context, "command"),
                                context.getSource().withLevel(DimensionArgument.getDimension(context, "dimension")))))))));
    }
}
