// Stand-in for Brigadier's DoubleArgumentType: a double within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;

    private DoubleArgumentType(double min) {
        this.min = min;
    }

    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads to the next space, so text Brigadier refuses, such as NaN or 1e3, parses here, and
        // NaN passes the min check.
        double value = reader.readDouble();
        if (value < min) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Double must not be less than " + min + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
