// Stand-in for Minecraft's /tp: "/tp <location> [<yRot> <xRot>]" moves the command's entity in its
// level, turning it when a rotation is given (degrees); a player's client is sent where it now is.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tp")
            .requires(source -> source.hasPermission(2))
            .then(Commands.argument("location", Vec3Argument.vec3())
                .executes(context -> teleport(context, null))
                .then(Commands.argument("yRot", DoubleArgumentType.doubleArg(-Double.MAX_VALUE))
                    .then(Commands.argument("xRot", DoubleArgumentType.doubleArg(-90))
                        .executes(context -> teleport(context, new float[]{
                            (float) DoubleArgumentType.getDouble(context, "yRot"), (float) DoubleArgumentType.getDouble(context, "xRot")}))))));
    }

    private static int teleport(CommandContext<CommandSourceStack> context, float[] rotation) {
        Entity entity = context.getSource().getEntity();
        // With no entity behind the source this stub sends a failure and returns 0, whereas
        // Minecraft's /tp throws a command error that an entity is required.
        if (entity == null) {
            context.getSource().sendFailure(Component.literal("Only an entity can be teleported"));
            return 0;
        }
        Vec3 to = Vec3Argument.getVec3(context, "location");
        if (rotation != null) {
            entity.setYRot(rotation[0]);
            entity.setXRot(Math.min(90, rotation[1]));
        }
        entity.moveTo(to.x, to.y, to.z);
        if (entity instanceof ServerPlayer player) {
            player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        }
        context.getSource().sendSuccess(() -> Component.literal("Teleported " + entity.getName().getString() + " to "
            + String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", to.x, to.y, to.z)), true);
        return 1;
    }
}
