// Stand-in for Brigadier's StringReader: a cursor over a typed command line, read by the
// dispatcher and the argument types.
package com.mojang.brigadier;

import java.util.function.Function;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** The text up to the next space or the end. */
    public String readUnquotedString() {
        int start = cursor;
        // Stops only at a space or the end, unlike Brigadier, which stops at any character outside
        // 0-9, A-Z, a-z, _, -, . and +.
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber(Integer::parseInt, "integer");
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(Double::parseDouble, "double");
    }

    private <T> T readNumber(Function<String, T> parse, String kind) throws CommandSyntaxException {
        int start = cursor;
        String number = readUnquotedString();
        try {
            return parse.apply(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid " + kind + " '" + number + "'", string, start);
        }
    }
}
