// Stand-in for Minecraft's CompoundTagArgument: an NBT compound typed as SNBT, e.g.
// {bindCluster:true,scale:2.0d,names:[a,"b c"],ids:[I;1,2]}: keys bare or quoted; values compounds,
// lists, typed arrays, quoted strings, numbers (suffix b, s, l, f or d; bare, an int or, with a
// point, a double), true/false as bytes, and any other bare word as a string.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class CompoundTagArgument implements ArgumentType<CompoundTag> {
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern FLOATING = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern POINTED = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    public static CompoundTagArgument compoundTag() {
        return new CompoundTagArgument();
    }

    public static CompoundTag getCompoundTag(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, CompoundTag.class);
    }

    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        expect(reader, '{');
        CompoundTag compound = new CompoundTag();
        while (!next(reader, '}')) {
            int start = reader.getCursor();
            String key = readString(reader);
            if (key.isEmpty()) {
                throw error(reader, start, "Expected key");
            }
            expect(reader, ':');
            compound.put(key, readValue(reader));
            if (!next(reader, ',')) {
                expect(reader, '}');
                break;
            }
        }
        return compound;
    }

    private Tag readValue(StringReader reader) throws CommandSyntaxException {
        skipSpaces(reader);
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '{') {
            return parse(reader);
        }
        if (reader.canRead() && reader.peek() == '[') {
            return readList(reader);
        }
        boolean quoted = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'');
        String text = readString(reader);
        if (quoted) {
            return StringTag.valueOf(text);
        }
        if (text.isEmpty()) {
            throw error(reader, start, "Expected value");
        }
        return scalar(text);
    }

    private static Tag scalar(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.equals("true") || lower.equals("false")) {
            return ByteTag.valueOf(lower.equals("true"));
        }
        String number = text.substring(0, text.length() - 1);
        try {
            switch (lower.charAt(lower.length() - 1)) {
                case 'b' -> { if (INTEGER.matcher(number).matches()) return ByteTag.valueOf(Byte.parseByte(number)); }
                case 's' -> { if (INTEGER.matcher(number).matches()) return ShortTag.valueOf(Short.parseShort(number)); }
                case 'l' -> { if (INTEGER.matcher(number).matches()) return LongTag.valueOf(Long.parseLong(number)); }
                case 'f' -> { if (FLOATING.matcher(number).matches()) return FloatTag.valueOf(Float.parseFloat(number)); }
                case 'd' -> { if (FLOATING.matcher(number).matches()) return DoubleTag.valueOf(Double.parseDouble(number)); }
                default -> { }
            }
            if (INTEGER.matcher(text).matches()) {
                return IntTag.valueOf(Integer.parseInt(text));
            }
            if (POINTED.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text));
            }
        } catch (NumberFormatException e) {
            // out of its type's range: the text stays a string
        }
        return StringTag.valueOf(text);
    }

    /** A list [a,b], or a typed array [B;1b,2b], [I;1,2], [L;1l,2l]. */
    private Tag readList(StringReader reader) throws CommandSyntaxException {
        expect(reader, '[');
        int start = reader.getCursor();
        char kind = 0;
        if (reader.canRead() && "BIL".indexOf(reader.peek()) >= 0 && reader.getString().startsWith(";", start + 1)) {
            kind = reader.peek();
            reader.setCursor(start + 2);
        }
        List<Tag> elements = new ArrayList<>();
        while (!next(reader, ']')) {
            elements.add(readValue(reader));
            if (!next(reader, ',')) {
                expect(reader, ']');
                break;
            }
        }
        if (kind == 0) {
            ListTag list = new ListTag();
            for (Tag element : elements) {
                if (!list.isEmpty() && element.getId() != list.getElementType()) {
                    throw error(reader, start, "Can't mix the types of a list's elements");
                }
                list.add(element);
            }
            return list;
        }
        long[] values = new long[elements.size()];
        for (int i = 0; i < values.length; i++) {
            if (!(elements.get(i) instanceof NumericTag numeric)) {
                throw error(reader, start, "Expected numbers in the array");
            }
            values[i] = numeric.getAsNumber().longValue();
        }
        return switch (kind) {
            case 'B' -> {
                byte[] bytes = new byte[values.length];
                for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
                yield new ByteArrayTag(bytes);
            }
            case 'I' -> new IntArrayTag(Arrays.stream(values).mapToInt(v -> (int) v).toArray());
            default -> new LongArrayTag(values);
        };
    }

    /** A quoted string with its escapes undone, or the bare word [0-9A-Za-z_+.-]*. */
    private static String readString(StringReader reader) throws CommandSyntaxException {
        skipSpaces(reader);
        StringBuilder text = new StringBuilder();
        if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) {
            int start = reader.getCursor();
            char quote = reader.peek();
            reader.skip();
            while (reader.canRead() && reader.peek() != quote) {
                // Any character after a backslash is kept as it stands, whereas Brigadier's quoted
                // strings accept only an escaped quote or backslash and throw on any other escape.
                if (reader.peek() == '\\') {
                    reader.skip();
                }
                if (reader.canRead()) {
                    text.append(reader.peek());
                    reader.skip();
                }
            }
            if (!reader.canRead()) {
                throw error(reader, start, "Unclosed quoted string");
            }
            reader.skip();
            return text.toString();
        }
        // Character.isLetterOrDigit also admits non-ASCII letters and digits, which Brigadier's
        // unquoted strings, limited to ASCII letters, digits and _+.-, do not.
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_+.-".indexOf(reader.peek()) >= 0)) {
            text.append(reader.peek());
            reader.skip();
        }
        return text.toString();
    }

    /** Skips spaces, then the character if it comes next. */
    private static boolean next(StringReader reader, char c) {
        skipSpaces(reader);
        if (reader.canRead() && reader.peek() == c) {
            reader.skip();
            return true;
        }
        return false;
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!next(reader, c)) {
            throw error(reader, reader.getCursor(), "Expected '" + c + "'");
        }
    }

    private static void skipSpaces(StringReader reader) {
        // Only the space character is skipped, whereas Brigadier's skipWhitespace skips every
        // Character.isWhitespace character, tabs and line breaks included.
        while (reader.canRead() && reader.peek() == ' ') {
            reader.skip();
        }
    }

    private static CommandSyntaxException error(StringReader reader, int at, String message) {
        reader.setCursor(at);
        return new CommandSyntaxException(message, reader.getString(), at);
    }
}
