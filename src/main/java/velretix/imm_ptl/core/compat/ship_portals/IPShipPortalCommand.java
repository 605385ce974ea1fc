/*
 * Registers an operator command tree (permission level 2) that switches ship-portal mode, mounts
 * or unmounts portals on ships, and runs debug actions against ships. Each executes branch reads
 * its arguments from the CommandContext, calls one static handler, and returns a count or 1/0 as
 * the command result. Most ship handlers map a world block into a ship's plot by passing the block
 * centre through the inverse of the ship's logical pose, and accept the ship only if that plot
 * position is contained in the same ship. Debug pocket leaves its packed item in the level's
 * FakePlayer hand, and unpocket reads it from there, so pocket must run first.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.commands.PortalCommand;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.peripheral.wand.PortalWandInteraction;
import velretix.imm_ptl.peripheral.wand.ProtoPortal;
import velretix.imm_ptl.peripheral.wand.ProtoPortalSide;

/**
 * /ip_aeronautics: the ship portal mode switch, portal mounting and debug commands.
 */
public final class IPShipPortalCommand {
    
    /**
     * Only static members are used, so no instance is ever created.
     */
    private IPShipPortalCommand() {
    }
    
    /**
     * The whole tree is built in a single register call, so every branch below inherits the
     * permission check set on the root literal.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ip_aeronautics")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("shipportals")
                .then(Commands.literal("on")
                    .executes(context -> setMode(context, IPGlobal.ShipPortalMode.unlimited)))
                .then(Commands.literal("off")
                    .executes(context -> setMode(context, IPGlobal.ShipPortalMode.off)))
                .then(Commands.literal("limited")
                    .executes(context -> setMode(context, IPGlobal.ShipPortalMode.limited))
                    .then(Commands.argument("range", IntegerArgumentType.integer(
                        38, 625
                    ))
                        .executes(context -> {
                            // The range is stored before the mode is set, so the status report
                            // that setMode prints is produced after the new range is in place.
                            IPShipPortals.setRange(IntegerArgumentType.getInteger(context, "range"));
                            return setMode(context, IPGlobal.ShipPortalMode.limited);
                        }))
                )
                .then(Commands.literal("status")
                    .executes(IPShipPortalCommand::status))
            )
            // (un)mounts the portal you look at, or the given portal entities
            .then(Commands.literal("mount")
                .executes(context -> mount(context, true, pointed(context)))
                .then(Commands.argument("portals", EntityArgument.entities())
                    .executes(context -> mount(context, true, EntityArgument.getEntities(context, "portals")))))
            .then(Commands.literal("unmount")
                .executes(context -> mount(context, false, pointed(context)))
                .then(Commands.argument("portals", EntityArgument.entities())
                    .executes(context -> mount(context, false, EntityArgument.getEntities(context, "portals")))))
            // debug commands
            .then(Commands.literal("debug")
                .then(Commands.literal("light")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(IPShipPortalCommand::light)))
                .then(Commands.literal("random-tick")
                    .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                            .executes(IPShipPortalCommand::randomTick))))
                .then(Commands.literal("assemble-solid")
                    .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                            .executes(IPShipPortalCommand::assembleSolid))))
                .then(Commands.literal("wand")
                    .then(wandCorners("a", "b", "c",
                        Commands.argument("dimension", DimensionArgument.dimension())
                            .then(wandCorners("d", "e", "f", null)))))
                .then(Commands.literal("pocket")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(IPShipPortalCommand::pocket)))
                .then(Commands.literal("place")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("face", StringArgumentType.word())
                            .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(IPShipPortalCommand::place)))))
                .then(Commands.literal("unpocket")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(IPShipPortalCommand::unpocket)))
                .then(Commands.literal("disassemble")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.argument("goal", BlockPosArgument.blockPos())
                .then(Commands.argument("quarterTurns", IntegerArgumentType.integer(0, 3))
                            .executes(IPShipPortalCommand::disassemble))))))
        );
    }
    
    // Three vec3 corner arguments; the last one either runs the wand command or continues with next.
    private static ArgumentBuilder<CommandSourceStack, ?> wandCorners(
        String a, String b, String c, @Nullable ArgumentBuilder<CommandSourceStack, ?> next
    ) {
        // Only the innermost group of three corners gets an executes. The call in register builds
        // a b c dimension d e f, and only f can run the wand command. The false flag stops
        // Vec3Argument from shifting integer coordinates to block centres, so corners are used
        // exactly as typed.
        var last = Commands.argument(c, Vec3Argument.vec3(false));
        // A null next marks the innermost group of corners.
        if (next == null) {
            last.executes(IPShipPortalCommand::wand);
        }
        else {
            last.then(next);
        }
        // The builders are chained outermost-first, after last is finished, so the result reads a
        // then b then last.
        return Commands.argument(a, Vec3Argument.vec3(false))
            .then(Commands.argument(b, Vec3Argument.vec3(false)).then(last));
    }
    
    /**
     * Returns an empty list when the source is not a player or the player looks at no portal;
     * mount then reports the failure.
     */
    private static java.util.Collection<? extends net.minecraft.world.entity.Entity> pointed(
        CommandContext<CommandSourceStack> context
    ) {
        if (context.getSource().getEntity() instanceof ServerPlayer player) {
            var portal = PortalCommand.getPlayerPointingPortal(player, false);
            if (portal != null) {
                return List.of(portal);
            }
        }
        return List.of();
    }
    
    // Portals of one cluster are handled once
    private static int mount(
        CommandContext<CommandSourceStack> context, boolean mount,
        java.util.Collection<? extends net.minecraft.world.entity.Entity> targets
    ) {
        // A portal's cluster is expanded when it is first met, so only the first portal of each
        // cluster reaches the mount call.
        List<velretix.imm_ptl.core.portal.Portal> portals = new ArrayList<>();
        Set<java.util.UUID> seen = new HashSet<>();
        for (var entity : targets) {
            // seen.add is false for a UUID already recorded, and that covers every portal of an
            // earlier portal's cluster. With targets P1 then P2, where P2 is in P1's cluster, only
            // P1 is kept. Entities that are not portals are skipped without a message.
            if (entity instanceof velretix.imm_ptl.core.portal.Portal portal &&
                seen.add(portal.getUUID())) {
                portals.add(portal);
                velretix.imm_ptl.core.portal.PortalExtension.forClusterPortals(portal, p -> seen.add(p.getUUID()));
            }
        }
        // This also covers selectors that matched only entities that are not portals.
        if (portals.isEmpty()) {
            context.getSource().sendFailure(
                Component.literal("No portal: look at one, or give portal entities")
            );
            return 0;
        }
        int done = 0;
        for (var portal : portals) {
            // A null return means success; any other string is the reason the portal was refused.
            String refusal = mount ?
                IPShipPortalAnchors.mountCustom(portal) : IPShipPortalAnchors.unmountCustom(portal);
            if (refusal != null) {
                context.getSource().sendFailure(Component.literal(
                    "Portal " + portal.getUUID() + " not " + (mount ? "mounted: " : "unmounted: ") + refusal
                ));
                // One refusal does not stop the other portals from being handled.
                continue;
            }
            done++;
            String text = mount
                ? "Portal " + portal.getUUID() + " mounted: " + IPShipPortalAnchors.describeEnds(portal)
                : "Portal " + portal.getUUID() + " unmounted; it stays where it is";
            context.getSource().sendSuccess(() -> Component.literal(text), true);
        }
        // Counts only successful portals, so the result is 0 when every portal was refused.
        return done;
    }
    
    /**
     * The result comes from status, so it is 0 whenever the new mode leaves ship portals disabled.
     */
    private static int setMode(CommandContext<CommandSourceStack> context, IPGlobal.ShipPortalMode mode) {
        IPShipPortals.setMode(mode);
        return status(context);
    }
    
    private static int status(CommandContext<CommandSourceStack> context) {
        String mode = switch (IPShipPortals.mode()) {
            case off -> "off";
            case limited ->
                "on, limited to a range of " + IPConfig.getConfig().shipPortalRangeChunks + " chunks";
            case unlimited -> "on";
        };
        String text = "Ship-mounted portals: " + mode +
            (IPShipPortals.propertyOverride() != null ? " (set by -Dip_aeronautics.shipPortals)" : "");
        context.getSource().sendSuccess(() -> Component.literal(text), true);
        // Sends one extra line for each entry that describe returns.
        for (String line : IPShipPortalAnchors.describe()) {
            context.getSource().sendSuccess(() -> Component.literal("Mounted portal " + line), true);
        }
        // Gives 1 when ship portals are enabled and 0 when they are off.
        return IPShipPortals.isEnabled() ? 1 : 0;
    }

    // Creates a portal from two faces given by corners, the way the portal wand does.
    private static int wand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        ProtoPortal proto = new ProtoPortal();
        // The first face is always taken in the command source's level. The second face uses the
        // dimension argument, so the two faces can be in different dimensions.
        proto.firstSide = wandSide(
            source.getLevel(),
            Vec3Argument.getVec3(context, "a"),
            Vec3Argument.getVec3(context, "b"),
            Vec3Argument.getVec3(context, "c")
        );
        proto.secondSide = wandSide(DimensionArgument.getDimension(context, "dimension"),
            Vec3Argument.getVec3(context, "d"),
            Vec3Argument.getVec3(context, "e"),
            Vec3Argument.getVec3(context, "f")
        );
        // Messages from the wand logic are relayed with a "Wand: " prefix. The command gives 1
        // only if a portal was created.
        boolean made = PortalWandInteraction.createFromProtoPortal(proto,
            message -> source.sendSuccess(() -> Component.literal("Wand: ").append(message), true));
        return made ? 1 : 0;
    }

    // Converts one face's world-space corners into a ship-local ProtoPortalSide when the
    // first corner lies on a ship; otherwise the corners stay in world space.
    private static ProtoPortalSide wandSide(
        net.minecraft.server.level.ServerLevel level,
        net.minecraft.world.phys.Vec3 leftBottom,
        net.minecraft.world.phys.Vec3 rightBottom,
        net.minecraft.world.phys.Vec3 leftTop
    ) {
        // Looks for ships whose bounds touch a tiny box around leftBottom, 0.02 blocks wide
        // because the box is inflated by 0.01 on each side.
        for (var ship : Sable.HELPER.getAllIntersecting(level,
            new BoundingBox3d(new net.minecraft.world.phys.AABB(leftBottom, leftBottom).inflate(0.01)))) {
            var pose = ship.logicalPose();
            // Overlapping bounds are not enough; the ship is used only if leftBottom's local
            // position lies in its own plot.
            if (Sable.HELPER.getContaining(level, pose.transformPositionInverse(leftBottom)) == ship) {
                // All three corners go through the same pose, so the face keeps its shape in ship
                // space. Only leftBottom picks the ship; the other corners are converted even if
                // they lie outside it.
                ProtoPortalSide side = new ProtoPortalSide(
                    level.dimension(), pose.transformPositionInverse(leftBottom)
                );
                side.rightBottom = pose.transformPositionInverse(rightBottom);
                side.leftTop = pose.transformPositionInverse(leftTop);
                return side;
            }
        }
        // When no ship holds leftBottom, all three corners stay in world space.
        ProtoPortalSide side = new ProtoPortalSide(level.dimension(), leftBottom);
        side.rightBottom = rightBottom;
        side.leftTop = leftTop;
        return side;
    }
    
    // Disassembles the ship that has a block at pos into the world at goal, rotated by quarterTurns.
    private static int disassemble(CommandContext<CommandSourceStack> context) {
        // Returns before SimAssemblyHelper is reached when the mod is not loaded.
        if (!ModList.get().isLoaded("simulated")) {
            context.getSource().sendFailure(Component.literal("Needs Simulated (Create Aeronautics)"));
            return 0;
        }
        var level = context.getSource().getLevel();
        var world = BlockPosArgument.getBlockPos(context, "pos");
        var goal = BlockPosArgument.getBlockPos(context, "goal");
        // The argument is bounded to 0..3, so the index is always valid. In vanilla order, 1 gives
        // CLOCKWISE_90 and 3 gives COUNTERCLOCKWISE_90.
        var rotation = Rotation.values()[IntegerArgumentType.getInteger(context, "quarterTurns")];
        for (var ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(world))) {
            // The block centre is mapped so that containing picks the plot block the centre lands
            // in. For example, world (10,64,-3) is mapped from (10.5,64.5,-2.5).
            var local = ship.logicalPose().transformPositionInverse(
                new org.joml.Vector3d(world.getX() + 0.5, world.getY() + 0.5, world.getZ() + 0.5)
            );
            var plot = BlockPos.containing(local.x, local.y, local.z);
            // The block must belong to this ship and must not be air. The first ship that passes
            // is disassembled and the loop stops.
            if (Sable.HELPER.getContaining(level, plot) == ship && !level.getBlockState(plot).isAir()) {
                SimAssemblyHelper.disassembleSubLevel(level, ship, plot, goal, rotation, false);
                context.getSource().sendSuccess(
                    () -> Component.literal("Disassembled ship " + ship.getUniqueId()
                        + " from plot " + plot.toShortString() + " to " + goal.toShortString()),
                    true
                );
                return 1;
            }
        }
        context.getSource().sendFailure(Component.literal("No ship block at " + world.toShortString()));
        return 0;
    }

    // Assembles the solid blocks of a region into a new sub-level.
    private static int assembleSolid(CommandContext<CommandSourceStack> context) {
        var level = context.getSource().getLevel();
        var from = BlockPosArgument.getBlockPos(context, "from");
        var to = BlockPosArgument.getBlockPos(context, "to");
        java.util.List<net.minecraft.core.BlockPos> blocks = new java.util.ArrayList<>();
        // betweenClosed includes both corners in any order and reuses one mutable position, so
        // immutable() is needed before storing it.
        for (var pos : net.minecraft.core.BlockPos.betweenClosed(from, to)) {
            var state = level.getBlockState(pos);
            // A solid block is one that is not air and has a non-empty collision shape, so blocks
            // you can walk through are left out.
            if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) {
                blocks.add(pos.immutable());
            }
        }
        if (blocks.isEmpty()) {
            context.getSource().sendFailure(Component.literal("Nothing solid to assemble"));
            return 0;
        }
        // The bounds come from the collected blocks, not from the two corners, so empty edges of
        // the region do not widen them.
        var bounds = dev.ryanhcode.sable.companion.math.BoundingBox3i.from(blocks);
        // The first solid block found, in iteration order, is passed as the second argument.
        dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, bounds);
        context.getSource().sendSuccess(
            () -> Component.literal("Assembled " + blocks.size() + " solid blocks"), true
        );
        return 1;
    }

    // Packs the ship nearest to pos with a Create: Pocket Sized empty box: a sneaking FakePlayer
    // holding the box right-clicks the middle of the ship's plot. The packed box stays in the
    // FakePlayer's hand for debug unpocket.
    private static int pocket(CommandContext<CommandSourceStack> context) {
        var level = context.getSource().getLevel();
        var world = BlockPosArgument.getBlockPos(context, "pos");
        net.minecraft.world.item.Item box = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
            ResourceLocation.fromNamespaceAndPath("pocket", "empty_box")
        );
        // Looking up a missing id in the item registry gives air, which is used here to detect
        // that the mod is absent.
        if (box == net.minecraft.world.item.Items.AIR) {
            context.getSource().sendFailure(Component.literal("Create: Pocket Sized is not loaded"));
            return 0;
        }
        dev.ryanhcode.sable.sublevel.SubLevel nearest = null;
        double best = Double.MAX_VALUE;
        // The search box is the block grown by 4 on every side, 9 by 9 by 9 blocks.
        for (var ship : Sable.HELPER.getAllIntersecting(level,
            new BoundingBox3d(new net.minecraft.world.phys.AABB(world).inflate(4)))) {
            var position = ship.logicalPose().position();
            // Squared distance from the ship's pose position to the block centre is enough to pick
            // the nearest ship.
            double distance = position.distanceSquared(world.getX() + 0.5, world.getY() + 0.5, world.getZ() + 0.5);
            if (distance < best) {
                best = distance;
                nearest = ship;
            }
        }
        if (nearest == null) {
            context.getSource().sendFailure(Component.literal("No ship near " + world.toShortString()));
            return 0;
        }
        java.util.UUID id = nearest.getUniqueId();
        var plotBox = nearest.getPlot().getBoundingBox();
        // Integer midpoint of the plot bounds. Java division truncates toward zero, so minX -5 and
        // maxX 0 give -2.
        var plot = new net.minecraft.core.BlockPos(
            (plotBox.minX() + plotBox.maxX()) / 2, (plotBox.minY() + plotBox.maxY()) / 2,
            (plotBox.minZ() + plotBox.maxZ()) / 2
        );
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(world));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
            new net.minecraft.world.item.ItemStack(box));
        // Sneaking is set only around the event post and is cleared right after it.
        player.setShiftKeyDown(true);
        // Posts the right-click event directly instead of going through the player's game mode, so
        // only event listeners act on it.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                player, net.minecraft.world.InteractionHand.MAIN_HAND, plot,
                new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(plot),
                    net.minecraft.core.Direction.UP, plot, false
                )
            )
        );
        player.setShiftKeyDown(false);
        var held = player.getMainHandItem();
        // If the empty box is still held, nothing replaced it, so the ship counts as not packed.
        // On success the new stack stays in hand for unpocket.
        if (held.is(box)) {
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            context.getSource().sendFailure(Component.literal("Ship " + id + " was not packed"));
            return 0;
        }
        context.getSource().sendSuccess(
            () -> Component.literal("Ship " + id + " packed into " + held), true
        );
        return 1;
    }

    // Uses an item on a chosen face of a block through a FakePlayer standing four blocks out
    // from that face.
    private static int place(CommandContext<CommandSourceStack> context) {
        var level = context.getSource().getLevel();
        var pos = BlockPosArgument.getBlockPos(context, "pos");
        // byName gives null for an unknown name such as a typo; the word argument takes names like
        // north or up.
        var face = net.minecraft.core.Direction.byName(StringArgumentType.getString(context, "face"));
        net.minecraft.world.item.Item item =
            net.minecraft.core.registries.BuiltInRegistries.ITEM.get(ResourceLocationArgument.getId(context, "item"));
        if (face == null || item == net.minecraft.world.item.Items.AIR) {
            context.getSource().sendFailure(Component.literal("Unknown face or item"));
            return 0;
        }
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        // The player stands 4 blocks out from the face. For pos (0,64,0) and face up, that is
        // (0.5,68.5,0.5).
        player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(pos.relative(face, 4)));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(item));
        // The hit is the centre of the chosen face. Centre plus half the normal gives
        // (0.5,65.0,0.5) for face up at (0,64,0).
        var hit = net.minecraft.world.phys.Vec3.atCenterOf(pos)
            .add(net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        // Goes through the game mode's full item-use path, so block interactions and item use both
        // apply.
        var result = player.gameMode.useItemOn(player, level, player.getMainHandItem(),
            net.minecraft.world.InteractionHand.MAIN_HAND,
            new net.minecraft.world.phys.BlockHitResult(hit, face, pos, false));
        // The hand is emptied afterwards, which also throws away any box left by debug pocket, so
        // unpocket will then report that nothing is packed.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        context.getSource().sendSuccess(
            () -> Component.literal("Used " + item + " on " + pos.toShortString() + " " + face + ": " + result),
            true
        );
        // Gives 1 whatever the interaction result was; the result is only shown in the message.
        return 1;
    }

    // Unpacks the box the FakePlayer holds after debug pocket: a sneaking use on the top
    // face of pos.
    private static int unpocket(CommandContext<CommandSourceStack> context) {
        var level = context.getSource().getLevel();
        var pos = BlockPosArgument.getBlockPos(context, "pos");
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        // Reads whatever debug pocket left in the shared FakePlayer's main hand.
        var held = player.getMainHandItem();
        if (held.isEmpty()) {
            context.getSource().sendFailure(Component.literal("Nothing packed: run debug pocket first"));
            return 0;
        }
        // Stands the player one block above the block centre, just over the top face that is
        // clicked.
        player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(pos).add(0, 1, 0));
        player.setShiftKeyDown(true);
        // Calls the stack's useOn directly, which skips the game mode and interaction events. The
        // hit is the centre of the top face.
        var result = held.useOn(new net.minecraft.world.item.context.UseOnContext(
            player, net.minecraft.world.InteractionHand.MAIN_HAND,
            new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(pos).add(0, 0.5, 0),
                net.minecraft.core.Direction.UP, pos, false
            )
        ));
        player.setShiftKeyDown(false);
        context.getSource().sendSuccess(
            () -> Component.literal("Unpacked at " + pos.toShortString() + ": " + result), true
        );
        // Gives 1 only when the use consumed the action.
        return result.consumesAction() ? 1 : 0;
    }

    // Random-ticks the portal placeholder blocks in a region, each one once: those at the world
    // positions and those in the plots of ships over them.
    private static int randomTick(CommandContext<CommandSourceStack> context) {
        var level = context.getSource().getLevel();
        // fromCorners orders the corners, so from and to may be given in any order.
        var box = net.minecraft.world.level.levelgen.structure.BoundingBox.fromCorners(
            BlockPosArgument.getBlockPos(context, "from"), BlockPosArgument.getBlockPos(context, "to")
        );
        // The set makes sure a block reached twice, for example by two world positions that map to
        // the same plot block, is ticked once. Its size is the result.
        java.util.Set<net.minecraft.core.BlockPos> ticked = new java.util.LinkedHashSet<>();
        for (var world : net.minecraft.core.BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            java.util.List<net.minecraft.core.BlockPos> at = new java.util.ArrayList<>();
            // betweenClosed reuses a mutable position, so a copy is stored.
            at.add(world.immutable());
            // Unlike the other handlers there is no containment check here; only the block-type
            // test below filters the mapped positions.
            for (var ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(world))) {
                var local = ship.logicalPose().transformPositionInverse(
                    new org.joml.Vector3d(world.getX() + 0.5, world.getY() + 0.5, world.getZ() + 0.5)
                );
                at.add(net.minecraft.core.BlockPos.containing(local.x, local.y, local.z));
            }
            for (var pos : at) {
                var state = level.getBlockState(pos);
                if (state.getBlock() == velretix.imm_ptl.core.portal.PortalPlaceholderBlock.instance
                    && ticked.add(pos)) {
                    state.randomTick(level, pos, level.getRandom());
                }
            }
        }
        context.getSource().sendSuccess(
            () -> Component.literal("Random-ticked " + ticked.size() + " portal blocks"), false
        );
        // Returns the number of distinct placeholder blocks ticked, which is 0 if none were found.
        return ticked.size();
    }

    // Places fire on the ship at the world position, only where the ship's plot block is air.
    private static int light(CommandContext<CommandSourceStack> context) {
        var level = context.getSource().getLevel();
        var world = BlockPosArgument.getBlockPos(context, "pos");
        for (var ship : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(world))) {
            var local = ship.logicalPose().transformPositionInverse(
                new org.joml.Vector3d(world.getX() + 0.5, world.getY() + 0.5, world.getZ() + 0.5)
            );
            var plot = net.minecraft.core.BlockPos.containing(local.x, local.y, local.z);
            // Skips ships whose bounds overlap the position but whose plot does not own the mapped
            // block.
            if (Sable.HELPER.getContaining(level, plot) != ship) {
                continue;
            }
            // The first owning ship with a block already in place ends the command without trying
            // any other ship.
            if (!level.getBlockState(plot).isAir()) {
                context.getSource().sendFailure(Component.literal("Not air on the ship at " + plot.toShortString()));
                return 0;
            }
            // getState picks the fire variant suited to the plot position instead of always using
            // plain fire.
            level.setBlockAndUpdate(plot, net.minecraft.world.level.block.BaseFireBlock.getState(level, plot));
            context.getSource().sendSuccess(
                () -> Component.literal("Fire placed on ship " + ship.getUniqueId() + " at plot " + plot.toShortString()), true
            );
            return 1;
        }
        context.getSource().sendFailure(Component.literal("No ship at " + world.toShortString()));
        return 0;
    }

}
