/*
 * Registers the /ip_aeronautics command tree and maps each leaf to a small handler. Each handler
 * reads its arguments, calls into IPStraddle, IPShipJoints or the walker, ragdoll, rope, pym,
 * heat-map or elevator classes, and reports lines back through the command source. The value a
 * handler returns is the command result: Command.SINGLE_SUCCESS or 0 for yes-or-no actions, or a
 * count of the things affected. The on/off handlers end by running status, so every switch reply
 * shows the state that results.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import velretix.imm_ptl.core.compat.IPMixinReport;
import velretix.imm_ptl.core.compat.create_integration.IPElevatorPortals;
import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRagdollGuard;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRopeCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPWalkerCompat;
import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsBackend;

/**
 * {@code /ip_aeronautics}: the mixin report, the straddling switch and
 * status, and the debug tools under {@code straddle debug}.
 *
 * <ul>
 *   <li>{@code straddle on|off|status|debug on|off} - the feature's
 *   switch and live status; {@code debug on|off} toggles
 *   {@link IPStraddleDebugOutline}.</li>
 * </ul>
 */
public final class IPStraddleCommand {
	private IPStraddleCommand() {}
	
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The permission requirement on the root gates every branch below it, so nothing here is
		// reachable below level 2. Optional trailing arguments nest under the required ones, each
		// with its own executes: ragdoll with pos alone uses zero velocity, walker with type and
		// pos alone faces north, and elevator with pulley alone clicks while adding floor calls it
		// instead. Brigadier rejects negative keys and floors, a negative scale and fewer than one
		// tick before any handler runs. Velocity is parsed with vec3(false), so integer components
		// are not centred to half blocks.
		dispatcher.register(Commands.literal("ip_aeronautics")
			.requires(s -> s.hasPermission(2))
			// mixin and integration report
			.then(Commands.literal("compat")
				.executes(IPStraddleCommand::compat))
			// ship straddling: the switch, the status, the debug outline
			// and the debug tools.
			.then(Commands.literal("straddle")
				.then(Commands.literal("on").executes(c -> setEnabled(c, true)))
				.then(Commands.literal("off").executes(c -> setEnabled(c, false)))
				.then(Commands.literal("status").executes(IPStraddleCommand::status))
				.then(Commands.literal("debug")
					.then(Commands.literal("on").executes(c -> setDebug(c, true)))
					.then(Commands.literal("off").executes(c -> setDebug(c, false)))
					// ties a rope between two blocks
					.then(Commands.literal("rope")
						.then(Commands.argument("from", BlockPosArgument.blockPos())
						.then(Commands.argument("to", BlockPosArgument.blockPos())
						.executes(IPStraddleCommand::tieRope))))
					// assembles the swivel bearings in the level
					.then(Commands.literal("swivel").executes(IPStraddleCommand::assembleSwivels))
					// docks two connectors
					.then(Commands.literal("dock").executes(IPStraddleCommand::dockConnectors))
					.then(Commands.literal("joints").executes(IPStraddleCommand::listJoints))
					.then(Commands.literal("walkers").executes(IPStraddleCommand::listWalkers))
					.then(Commands.literal("ragdolls").executes(IPStraddleCommand::listRagdolls))
					// spawns a ragdoll at a position, optionally with a velocity
					.then(Commands.literal("ragdoll")
						.then(Commands.argument("pos", Vec3Argument.vec3())
							.executes(c -> spawnRagdoll(c, Vec3.ZERO))
						.then(Commands.argument("velocity", Vec3Argument.vec3(false))
							.executes(c -> spawnRagdoll(c, Vec3Argument.getVec3(c, "velocity"))))))
					// drives the walkers with a key mask
					.then(Commands.literal("walkerdrive")
						.then(Commands.argument("keys", IntegerArgumentType.integer(0))
							.executes(IPStraddleCommand::driveWalkers)))
					// builds a demo walker of a type at a position, facing
					// north unless a facing is given
					.then(Commands.literal("walker")
						.then(Commands.argument("type", StringArgumentType.word())
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
							.executes(c -> buildWalker(c, Direction.NORTH))
						.then(Commands.argument("facing", StringArgumentType.word())
							.executes(c -> buildWalker(c,
								Direction.byName(StringArgumentType.getString(c, "facing"))))))))
					// assembles from a block using an assembler
					.then(Commands.literal("simassemble")
						.then(Commands.argument("assembler", BlockPosArgument.blockPos())
						.then(Commands.argument("from", BlockPosArgument.blockPos())
							.executes(IPStraddleCommand::simAssemble))))
					// clicks an assembler
					.then(Commands.literal("assembler")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
							.executes(IPStraddleCommand::clickAssembler)))
					// clicks a Create elevator pulley, or calls it to a floor
					.then(Commands.literal("elevator")
						.then(Commands.argument("pulley", BlockPosArgument.blockPos())
							.executes(IPStraddleCommand::clickElevator)
						.then(Commands.argument("floor", IntegerArgumentType.integer(0))
							.executes(IPStraddleCommand::targetElevator))))
					.then(Commands.literal("reroot")
						.then(Commands.argument("index", IntegerArgumentType.integer())
							.executes(IPStraddleCommand::reroot)))
					// drives every ship in the level at a scale for some ticks
					.then(Commands.literal("pymdrive")
						.then(Commands.argument("scale", DoubleArgumentType.doubleArg(0))
							.then(Commands.argument("ticks", IntegerArgumentType.integer(1))
								.executes(IPStraddleCommand::pymDrive)))))));
	}
	
	private static int compat(CommandContext<CommandSourceStack> context) {
		for (String line : IPMixinReport.summary()) {
			// Passing false keeps this report to the caller, while the other handlers pass true so
			// their messages are also broadcast to other operators.
			context.getSource().sendSuccess(() -> Component.literal(line), false);
		}
		return Command.SINGLE_SUCCESS;
	}
	
	private static int setEnabled(CommandContext<CommandSourceStack> context, boolean value) {
		// IPStraddle.setEnabled tears sessions down when switching off. The reply and the result
		// then come from status.
		IPStraddle.setEnabled(context.getSource().getServer(), value);
		return status(context);
	}
	
	private static int setDebug(CommandContext<CommandSourceStack> context, boolean value) {
		IPStraddle.setDebugOutline(value);
		return status(context);
	}
	
	/**
	 * Assembles from {@code from} using the assembler at {@code assembler}.
	 */
	private static int simAssemble(CommandContext<CommandSourceStack> context) {
		BlockPos assemblerPos = BlockPosArgument.getBlockPos(context, "assembler");
		BlockPos seedPos = BlockPosArgument.getBlockPos(context, "from");
		// Any non-null string from simAssemble is the reason for failure and gives result 0.
		String error = IPShipJoints.simAssemble(context.getSource().getLevel(), assemblerPos, seedPos);
		if (error != null) {
			context.getSource().sendFailure(Component.literal("Not assembled: " + error));
			return 0;
		}
		context.getSource().sendSuccess(() -> Component.literal("Assembled from " + seedPos.toShortString()), true);
		return Command.SINGLE_SUCCESS;
	}
	
	private static int buildWalker(CommandContext<CommandSourceStack> context, Direction facing) {
		// Direction.byName gives null for an unknown name, and up or down are rejected as
		// vertical, so only the four horizontal facings reach buildDemo.
		if (facing == null || facing.getAxis().isVertical()) {
			context.getSource().sendFailure(Component.literal("Facing must be north, south, east or west"));
			return 0;
		}
		// The string from buildDemo is shown as it is, and this handler always returns
		// SINGLE_SUCCESS once past the facing check.
		String result = IPWalkerCompat.buildDemo(context.getSource().getLevel(),
			BlockPosArgument.getBlockPos(context, "pos"), facing, StringArgumentType.getString(context, "type"));
		context.getSource().sendSuccess(() -> Component.literal("Walker: " + result), true);
		return Command.SINGLE_SUCCESS;
	}
	
	private static int driveWalkers(CommandContext<CommandSourceStack> context) {
		// The number of walkers driven is both shown and returned, so driving none gives result 0.
		int driven = IPWalkerCompat.drive(
			context.getSource().getLevel(), IntegerArgumentType.getInteger(context, "keys"));
		context.getSource().sendSuccess(() -> Component.literal("Walkers driven: " + driven), true);
		return driven;
	}
	
	private static int listWalkers(CommandContext<CommandSourceStack> context) {
		for (String line : IPWalkerCompat.describe(context.getSource().getLevel())) {
			context.getSource().sendSuccess(() -> Component.literal(line), true);
		}
		return Command.SINGLE_SUCCESS;
	}
	
	private static int listRagdolls(CommandContext<CommandSourceStack> context) {
		// Ragdolls are described across the whole server, not only in the caller's level.
		for (String line : IPShipRagdollGuard
				.describe(context.getSource().getServer())) {
			context.getSource().sendSuccess(() -> Component.literal(line), true);
		}
		return Command.SINGLE_SUCCESS;
	}
	
	/**
	 * Spawns a ragdoll into the level with an initial velocity.
	 */
	private static int spawnRagdoll(CommandContext<CommandSourceStack> context, Vec3 velocity) {
		// Velocity is Vec3.ZERO when the optional argument was left out.
		String result = IPShipRagdollGuard.spawnDemo(
			context.getSource().getLevel(), Vec3Argument.getVec3(context, "pos"), velocity);
		context.getSource().sendSuccess(() -> Component.literal("Ragdoll: " + result), true);
		return Command.SINGLE_SUCCESS;
	}
	
	/**
	 * Clicks the assembler at the block.
	 */
	private static int clickAssembler(CommandContext<CommandSourceStack> context) {
		String result = IPShipJoints.clickAssembler(context.getSource().getLevel(),
			BlockPosArgument.getBlockPos(context, "pos"));
		context.getSource().sendSuccess(() -> Component.literal("Assembler: " + result), true);
		return Command.SINGLE_SUCCESS;
	}
	
	/**
	 * Clicks the Create elevator pulley at the block; fails when Create
	 * is not loaded or there is no pulley.
	 */
	private static int clickElevator(CommandContext<CommandSourceStack> context) {
		BlockPos pulley = BlockPosArgument.getBlockPos(context, "pulley");
		// The mod check short-circuits, so IPElevatorPortals is only called when Create is loaded.
		// A missing mod and a false from debugClick give the same failure message.
		if (!ModList.get().isLoaded("create")
				|| !IPElevatorPortals
					.debugClick(context.getSource().getLevel(), pulley)) {
			context.getSource().sendFailure(
				Component.literal("No elevator pulley at " + pulley.toShortString()));
			return 0;
		}
		context.getSource().sendSuccess(
			() -> Component.literal("Clicked the elevator pulley at " + pulley.toShortString()),
			true);
		return Command.SINGLE_SUCCESS;
	}
	
	/**
	 * Calls the elevator at the pulley to a floor.
	 */
	private static int targetElevator(CommandContext<CommandSourceStack> context) {
		BlockPos pulley = BlockPosArgument.getBlockPos(context, "pulley");
		// A null, whether from debugTarget or from Create being absent, means failure. Otherwise
		// the returned text names what was called.
		String done = ModList.get().isLoaded("create")
			? IPElevatorPortals
				.debugTarget(context.getSource().getLevel(), pulley,
					IntegerArgumentType.getInteger(context, "floor"))
			: null;
		if (done == null) {
			context.getSource().sendFailure(
				Component.literal("No running elevator with that floor at " + pulley.toShortString()));
			return 0;
		}
		context.getSource().sendSuccess(() -> Component.literal("Called " + done), true);
		return Command.SINGLE_SUCCESS;
	}
	
	private static int reroot(CommandContext<CommandSourceStack> context) {
		// The result is the number of lines reroot produced, so an empty list gives 0.
		List<String> lines = IPHeatMapDebug.reroot(context.getSource().getLevel(),
			IntegerArgumentType.getInteger(context, "index"));
		lines.forEach(line -> context.getSource().sendSuccess(() -> Component.literal(line), true));
		return lines.size();
	}
	
	/**
	 * Drives every ship in the level at the given scale for the given
	 * ticks; stops at the first ship that cannot be driven.
	 */
	private static int pymDrive(CommandContext<CommandSourceStack> context) {
		double sx = DoubleArgumentType.getDouble(context, "scale");
		int ticks = IntegerArgumentType.getInteger(context, "ticks");
		// A level with no sub-level container is treated as having no ships, so the reply says
		// zero were driven.
		ServerSubLevelContainer container = SubLevelContainer.getContainer(context.getSource().getLevel());
		int count = 0;
		for (ServerSubLevel ship : container == null ? List.<ServerSubLevel>of() : container.getAllSubLevels()) {
			String err = IPPymCompat.debugDrive(ship, sx, ticks);
			// The first error stops the loop and returns how many ships were driven before it,
			// with no summary line. For example, if the third ship fails, the failure message is
			// sent and the result is 2.
			if (err != null) {
				context.getSource().sendFailure(Component.literal("Not driven: " + err));
				return count;
			}
			count++;
		}
		// Copied to a final local because count is reassigned in the loop, and a lambda may only
		// capture effectively final variables.
		final int driven = count;
		context.getSource().sendSuccess(() -> Component.literal("Driving " + driven
			+ " ship(s) at scale " + sx + " for " + ticks + " ticks"), true);
		return driven;
	}
	
	/**
	 * Ties a rope between two blocks.
	 */
	private static int tieRope(CommandContext<CommandSourceStack> context) {
		BlockPos from = BlockPosArgument.getBlockPos(context, "from");
		BlockPos to = BlockPosArgument.getBlockPos(context, "to");
		// A non-null return is the reason no rope was tied, and it gives result 0.
		String error = IPShipRopeCompat.tie(context.getSource().getLevel(), from, to);
		if (error != null) {
			context.getSource().sendFailure(Component.literal("No rope: " + error));
			return 0;
		}
		context.getSource().sendSuccess(
			() -> Component.literal("Tied " + from.toShortString() + " to " + to.toShortString()), true);
		return Command.SINGLE_SUCCESS;
	}
	
	private static int assembleSwivels(CommandContext<CommandSourceStack> context) {
		// The number of bearings is shown and returned, so a level with none gives 0.
		int count = IPShipJoints.assembleSwivelBearings(context.getSource().getLevel());
		context.getSource().sendSuccess(() -> Component.literal("Assembling " + count + " swivel bearing(s)"), true);
		return count;
	}
	
	private static int dockConnectors(CommandContext<CommandSourceStack> context) {
		// Returns 1 when two connectors were docked and 0 otherwise, though the reply is sent as a
		// success either way.
		boolean done = IPShipJoints.dockConnectors(context.getSource().getLevel());
		context.getSource().sendSuccess(() -> Component.literal(done
			? "Docked two connectors" : "No two connectors to dock"), true);
		return done ? 1 : 0;
	}
	
	private static int listJoints(CommandContext<CommandSourceStack> context) {
		ServerSubLevelContainer container = SubLevelContainer.getContainer(context.getSource().getLevel());
		// Only ships with joint partners are counted. Ships that are only connected get a line but
		// add nothing to the count.
		int count = 0;
		if (container != null) {
			for (ServerSubLevel ship : container.getAllSubLevels()) {
				Set<UUID> partners = IPShipJoints.partners(ship);
				if (!partners.isEmpty()) {
					count++;
					String line = "Ship " + ship.getUniqueId() + " jointed to " + partners;
					context.getSource().sendSuccess(() -> Component.literal(line), true);
				}
				Set<UUID> connected = IPShipJoints.connected(ship);
				if (!connected.isEmpty()) {
					String line = "Ship " + ship.getUniqueId() + " connected to " + connected;
					context.getSource().sendSuccess(() -> Component.literal(line), true);
				}
			}
			// Spring lines follow the per-ship lines, and are listed only when the level has a
			// container.
			for (String line : IPShipJoints.describeSprings(context.getSource().getLevel())) {
				context.getSource().sendSuccess(() -> Component.literal(line), true);
			}
		}
		final int finalCount = count;
		// The summary is sent even when there is no container, and it then reports 0.
		context.getSource().sendSuccess(() -> Component.literal(
			finalCount + " jointed ship(s) in "
				+ context.getSource().getLevel().dimension().location()), true);
		return count;
	}
	
	private static int status(CommandContext<CommandSourceStack> context) {
		boolean backend = IPPhysicsBackend.isOwnBackendActive();
		// The session figure counts every session key across all ships and levels, not only the
		// caller's level.
		String line = "Ship straddling: " + (IPStraddle.isEnabled() ? "on" : "off")
			+ (backend ? "" : " (inactive: the ipa_rapier physics backend is not running,"
			+ " ships use the one-step crossing)")
			+ ", debug outline: " + (IPStraddle.isDebugOutline() ? "on" : "off")
			+ ", sessions: " + IPStraddleSessions.keys().size();
		context.getSource().sendSuccess(() -> Component.literal(line), true);
		// The result is 1 only when isAvailable holds. Straddling switched on with an inactive
		// backend therefore returns 0, and the on, off and debug commands pass this result on.
		return IPStraddle.isAvailable() ? Command.SINGLE_SUCCESS : 0;
	}
}
