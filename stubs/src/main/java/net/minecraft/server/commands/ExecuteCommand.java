// Stand-in for Minecraft's /execute, its "in <dimension> run <command>" and "if block <pos> <block>"
// forms only: the first runs the command as the same source acting in that dimension, at the same
// coordinates; the second tests the block there (its id; the properties in brackets are not read).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;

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
                                context.getSource().withLevel(DimensionArgument.getDimension(context, "dimension"))))))))
            .then(Commands.literal("if").then(Commands.literal("block")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("block", BlockStateArgument.block())
                        .executes(context -> {
                            if (context.getSource().getLevel().getBlockState(BlockPosArgument.getBlockPos(context, "pos")).getBlock()
                                    != BlockStateArgument.getBlock(context, "block").getBlock()) {
                                context.getSource().sendFailure(Component.literal("Test failed"));
                                return 0;
                            }
                            context.getSource().sendSuccess(() -> Component.literal("Test passed"), false);
                            return 1;
                        }))))));
    }
}
