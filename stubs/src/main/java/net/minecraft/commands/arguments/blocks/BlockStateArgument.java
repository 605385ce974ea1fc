// Stand-in for Minecraft's BlockStateArgument: a block typed as its id with an optional list of
// property values, "create:shaft[axis=z]". The typed text is kept and read into the block state
// when the command runs (the game reads it into a BlockInput; block entity data is not read here).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ResourceLocationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateArgument implements ArgumentType<BlockStateArgument.Typed> {
    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    /** The block state the typed text names. */
    public static BlockState getBlock(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Typed.class).text();
        int open = text.indexOf('[');
        Block block;
        try {
            ResourceLocation id = ResourceLocation.parse(open < 0 ? text : text.substring(0, open));
            block = BuiltInRegistries.BLOCK.getOptional(id)
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", null, 0));
        } catch (ResourceLocationException e) {
            throw new CommandSyntaxException(e.getMessage(), null, 0);
        }
        BlockState state = block.defaultBlockState();
        if (open < 0) {
            return state;
        }
        if (!text.endsWith("]")) {
            throw new CommandSyntaxException("Expected ']' to close the block properties", null, 0);
        }
        // Errors here come only when the command runs and carry no input or cursor, while the game
        // reads the properties during parse. Empty brackets give one empty pair and so an error,
        // though the game accepts them. A property named twice keeps its last value, where the
        // game rejects the duplicate.
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] parts = pair.split("=", 2);
            if (parts.length != 2) {
                throw new CommandSyntaxException("Expected property=value, got '" + pair + "'", null, 0);
            }
            state = withValue(state, parts[0].trim(), parts[1].trim());
        }
        return state;
    }

    @Override
    public Typed parse(StringReader reader) {
        return new Typed(reader.readUnquotedString());
    }

    private static BlockState withValue(BlockState state, String name, String value) throws CommandSyntaxException {
        for (Property<?> property : state.getValues().keySet()) {
            if (property.getName().equals(name)) {
                return with(state, property, value);
            }
        }
        throw new CommandSyntaxException("Block " + state.getBlock() + " does not have property '" + name + "'", null, 0);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) throws CommandSyntaxException {
        T parsed = property.getValue(value).orElseThrow(() ->
            new CommandSyntaxException("Block " + state.getBlock() + " does not accept '" + value + "' for " + property.getName(), null, 0));
        return state.setValue(property, parsed);
    }

    /** The block as typed. */
    public record Typed(String text) {
    }
}
