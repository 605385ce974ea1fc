// Stand-in for Minecraft's EntityArgument: entities chosen by @s (the source), @e (every entity
// of every level), an entity's UUID or a player's name. Selector options ([type=...]) are not read.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** The typed selector, resolved when the command runs. */
    public record Selector(String text) {
        List<Entity> find(CommandSourceStack source) {
            List<Entity> found = new ArrayList<>();
            if (text.equals("@s")) {
                found.add(source.getEntity());
                return found;
            }
            for (ServerLevel level : source.getServer().getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (text.equals("@e") || text.equals(entity.getStringUUID())
                        || entity instanceof net.minecraft.world.entity.player.Player && text.equals(entity.getName().getString())) {
                        found.add(entity);
                    }
                }
            }
            return found;
        }
    }

    public static EntityArgument entities() {
        return new EntityArgument();
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No entity was found", null, 0);
        }
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // @p, @a and @r, which the game accepts, are rejected here as unknown selector types.
        if (text.startsWith("@") && !text.equals("@s") && !text.equals("@e")) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown selector type '" + text + "'", reader.getString(), start);
        }
        return new Selector(text);
    }
}
