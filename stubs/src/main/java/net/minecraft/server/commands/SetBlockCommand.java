// Stand-in for Minecraft's /setblock: "/setblock <pos> <block>" puts the block state at the
// position: the block by id in the block registry, its default state or the property values
// given in brackets. The replace/keep/destroy modes are not read.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public final class SetBlockCommand {
    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock")
            .requires(source -> source.hasPermission(2))
            .then(Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.argument("block", BlockStateArgument.block())
                    .executes(context -> setBlock(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"),
                        BlockStateArgument.getBlock(context, "block"))))));
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, BlockState state) {
        if (!source.getLevel().setBlock(pos, state, 3)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }
}
