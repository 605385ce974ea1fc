/*
 * The /portal commands: set_portal_nbt merges NBT into the portal the player points at, and stack
 * puts one dimension on another (the upper's floor leads to the lower's ceiling and back, as a pair
 * of vertical connecting global portals); and the look-up of the portal a player points at.
 */
package velretix.imm_ptl.core.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;

public final class PortalCommand {
    /** How far a player can point at a portal, in blocks. */
    private static final double POINTING_RANGE = 64;
    /** The width and length of a floor or ceiling connector: the whole world inside its border. */
    private static final double WORLD_SPAN = 60_000_000;

    private PortalCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("portal")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("set_portal_nbt")
                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                    .executes(PortalCommand::setPortalNbt)))
            .then(Commands.literal("stack")
                .then(Commands.argument("upper", DimensionArgument.dimension())
                    .then(Commands.argument("lower", DimensionArgument.dimension())
                        .executes(PortalCommand::stack)))));
    }

    private static int setPortalNbt(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Portal portal = getPlayerPointingPortal(context.getSource().getPlayerOrException(), false);
        if (portal == null) {
            context.getSource().sendFailure(Component.literal("You are not pointing at a portal"));
            return 0;
        }
        portal.load(portal.saveWithoutId(new CompoundTag()).merge(CompoundTagArgument.getCompoundTag(context, "nbt")));
        portal.reloadAndSyncToClient();
        context.getSource().sendSuccess(() -> Component.literal("Set the NBT of " + portal), true);
        return 1;
    }

    private static int stack(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel upper = DimensionArgument.getDimension(context, "upper");
        ServerLevel lower = DimensionArgument.getDimension(context, "lower");
        Vec3 floor = new Vec3(0, upper.getMinBuildHeight(), 0);
        Vec3 ceiling = new Vec3(0, lower.getMaxBuildHeight(), 0);
        connect(upper, floor, -1, lower, ceiling);
        connect(lower, ceiling, 1, upper, floor);
        context.getSource().sendSuccess(() -> Component.literal("Stacked " + upper.dimension().location()
            + " on " + lower.dimension().location() + ": its floor at y " + floor.y + " leads to the ceiling at y " + ceiling.y), true);
        return 1;
    }

    /**
     * Puts a connector at the origin, facing up (floor, axisHz -1) or down (ceiling, axisHz 1), in
     * place of the level's connector of that kind, and sends the level's global portals to the
     * clients.
     */
    private static void connect(ServerLevel level, Vec3 origin, int axisHz, ServerLevel to, Vec3 destination) {
        VerticalConnectingPortal portal = new VerticalConnectingPortal(VerticalConnectingPortal.ENTITY_TYPE, level);
        portal.setOriginPos(origin);
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 0, axisHz));
        portal.setSize(WORLD_SPAN, WORLD_SPAN);
        portal.setDestDim(to.dimension());
        portal.setDestination(destination);
        GlobalPortalStorage.get(level).data.removeIf(p -> p instanceof VerticalConnectingPortal && p.getNormal().y == portal.getNormal().y);
        GlobalPortalStorage.get(level).data.add(portal);
        GlobalPortalStorage.syncToClients(level);
    }

    /**
     * The nearest portal the player's line of sight passes through within reach, global portals
     * included when asked, or null.
     */
    @Nullable
    public static Portal getPlayerPointingPortal(ServerPlayer player, boolean includeGlobalPortal) {
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getLookAngle().scale(POINTING_RANGE));
        return PortalUtils.raytracePortals(player.level(), from, to, includeGlobalPortal, portal -> !portal.isRemoved())
            .map(hit -> hit.getFirst())
            .orElse(null);
    }
}
