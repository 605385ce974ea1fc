// Stand-in for Brigadier's StringArgumentType: one word, up to the next space, or (greedy) the rest
// of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (greedy) {
            String rest = reader.getString().substring(reader.getCursor());
            reader.setCursor(reader.getString().length());
            return rest;
        }
        // Any text but a space counts as a word here, unlike Brigadier's limited unquoted
        // characters.
        return reader.readUnquotedString();
    }
}
