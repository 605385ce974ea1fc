// Stand-in for Minecraft's /setblock: "/setblock <pos> <block>" puts the block's default state at
// the position; the block is looked up by id in the block registry. Block state properties and
// the replace/keep/destroy modes are not read.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class SetBlockCommand {
    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock")
            .requires(source -> source.hasPermission(2))
            .then(Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.argument("block", ResourceLocationArgument.id())
                    .executes(context -> setBlock(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"),
                        ResourceLocationArgument.getId(context, "block"))))));
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, ResourceLocation id) throws CommandSyntaxException {
        Block block = BuiltInRegistries.BLOCK.getOptional(id)
            .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", null, 0));
        if (!source.getLevel().setBlock(pos, block.defaultBlockState(), 3)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }
}
