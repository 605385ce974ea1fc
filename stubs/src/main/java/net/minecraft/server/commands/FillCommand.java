// Stand-in for Minecraft's /fill: "/fill <from> <to> <block>" sets every block of the box between
// the corners (at most 32768) to the block's default state. Block state properties and the
// replace/hollow/outline modes are not read.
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

public final class FillCommand {
    private static final int MAX_BLOCKS = 32768;

    private FillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("fill")
            .requires(source -> source.hasPermission(2))
            .then(Commands.argument("from", BlockPosArgument.blockPos())
                .then(Commands.argument("to", BlockPosArgument.blockPos())
                    .then(Commands.argument("block", ResourceLocationArgument.id())
                        .executes(context -> fill(context.getSource(), BlockPosArgument.getBlockPos(context, "from"),
                            BlockPosArgument.getBlockPos(context, "to"), ResourceLocationArgument.getId(context, "block")))))));
    }

    private static int fill(CommandSourceStack source, BlockPos from, BlockPos to, ResourceLocation id) throws CommandSyntaxException {
        Block block = BuiltInRegistries.BLOCK.getOptional(id)
            .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", null, 0));
        long volume = (long) (Math.abs(from.getX() - to.getX()) + 1) * (Math.abs(from.getY() - to.getY()) + 1) * (Math.abs(from.getZ() - to.getZ()) + 1);
        // When the box is too large this stub sends a failure message and returns 0, whereas
        // Minecraft's /fill throws a command error.
        if (volume > MAX_BLOCKS) {
            source.sendFailure(Component.literal("Too many blocks in the specified area (maximum " + MAX_BLOCKS + ", specified " + volume + ")"));
            return 0;
        }
        int changed = 0;
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (source.getLevel().setBlock(pos, block.defaultBlockState(), 3)) {
                changed++;
            }
        }
        // This stub reports success even when no block changed, whereas Minecraft's /fill fails
        // with an error when nothing was filled.
        int count = changed;
        source.sendSuccess(() -> Component.literal("Successfully filled " + count + " block(s)"), true);
        return count;
    }
}
