// Stand-in for Brigadier's CommandDispatcher: the command tree, and the parse of a typed line down
// it. Words are separated by single spaces; at each node the literals are tried before the
// arguments, backing up when a branch does not reach the end of the line at a node with a
// command. When none does, the error found furthest into the line is thrown.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line and runs its command; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] error = {new CommandSyntaxException("Unknown or incomplete command", input, 0)};
        CommandNode<S> node = parse(root, new StringReader(input), source, arguments, error);
        if (node == null) {
            throw error[0];
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, CommandSyntaxException[] error) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                keepFurthest(error, e);
                continue;
            }
            CommandNode<S> end = null;
            if (reader.canRead()) {
                reader.skip();
                end = parse(child, reader, source, parsed, error);
            } else if (child.getCommand() != null) {
                end = child;
            } else {
                keepFurthest(error, new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor()));
            }
            if (end != null) {
                arguments.putAll(parsed);
                return end;
            }
        }
        keepFurthest(error, new CommandSyntaxException("Incorrect argument for command", reader.getString(), start));
        return null;
    }

    private static void keepFurthest(CommandSyntaxException[] error, CommandSyntaxException found) {
        if (found.getCursor() > error[0].getCursor()) {
            error[0] = found;
        }
    }
}
