/*
 * Keeps a list of physics constraints between ships and reports which ships are tied to a given
 * one, both from that list and from the connection dependencies of the ship's block entity actors.
 * When Simulated is loaded, it also snaps or prepares springs before a ship moves, and repoints
 * swivel bearings, springs and docking connectors after ships' plots shift by a block offset. It
 * also offers debug helpers that list, dock, assemble or click. Every call that touches Simulated
 * goes through the nested Impl class behind the SIMULATED_LOADED check, and most such calls log a
 * failure instead of throwing. The joint list is static state that reset clears, track fills and
 * partners reads, all under the class lock.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlock;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.create_integration.IPElevatorFrames;

public final class IPShipJoints {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Read once at class load; each public entry that uses Simulated types checks it before
	 * reaching Impl.
	 */
	private static final boolean SIMULATED_LOADED = ModList.get().isLoaded("simulated");
	
	// A constraint between two ships, valid while both ships and the handle are alive.
	private record Joint(ServerSubLevel a, ServerSubLevel b,
						 PhysicsConstraintHandle handle) {
		/**
		 * A joint counts only while neither ship is removed and the handle is valid; track and
		 * partners both prune joints that fail this before using the list.
		 */
		boolean live() {
			return !a.isRemoved() && !b.isRemoved() && handle.isValid();
		}
	}
	
	/**
	 * Shared by reset, track and partners, which are all static synchronized, so every access
	 * holds the class monitor.
	 */
	private static final List<Joint> JOINTS = new ArrayList<>();
	
	private IPShipJoints() {
	}
	
	public static synchronized void reset() {
		JOINTS.clear();
	}
	
	public static synchronized void track(
		@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
		PhysicsConstraintHandle handle
	) {
		// Pruning on every add keeps dead constraints from piling up even when partners is never
		// called.
		JOINTS.removeIf(joint -> !joint.live());
		// Only constraints between two ServerSubLevel bodies are kept; a null body or any other
		// kind of body leaves the constraint untracked.
		if (bodyA instanceof ServerSubLevel a && bodyB instanceof ServerSubLevel b) {
			JOINTS.add(new Joint(a, b, handle));
		}
	}
	
	public static synchronized Set<UUID> partners(ServerSubLevel ship) {
		// Drop joints whose ships or constraint are gone.
		JOINTS.removeIf(stale -> !stale.live());
		
		Set<UUID> partners = new HashSet<>();
		// Ships are matched by identity, so only the same ServerSubLevel object as the one passed
		// in finds its joints.
		for (Joint joint : JOINTS) {
			if (joint.a() == ship) {
				partners.add(joint.b().getUniqueId());
			} else if (joint.b() == ship) {
				partners.add(joint.a().getUniqueId());
			}
		}
		return partners;
	}
	
	/**
	 * Shared by all ships and never reset in this class, so after the first failure later failures
	 * of connected are silent.
	 */
	private static boolean connectedFailureLogged;
	
	/**
	 * Everything Sable knows is joined to this ship through its block entity actors'
	 * connection dependencies.
	 */
	public static Set<UUID> connected(ServerSubLevel ship) {
		// Anything gathered before a throw is still returned, so a failure yields a partial or
		// empty set rather than an exception.
		Set<UUID> connected = new HashSet<>();
		try {
			for (BlockEntitySubLevelActor actor : ship.getPlot().getBlockEntityActors()) {
				Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
				// A null dependency list is treated like an empty one: that actor ties the ship to
				// nothing.
				if (dependencies == null) {
					continue;
				}
				for (SubLevel other : dependencies) {
					// The ship may appear among its own actors' dependencies and is left out of
					// the result.
					if (other != ship) {
						connected.add(other.getUniqueId());
					}
				}
			}
		} catch (Throwable e) {
			// Only the first failure is logged.
			if (!connectedFailureLogged) {
				connectedFailureLogged = true;
				LOGGER.warn("[IPShipPortal] finding what is connected to ship {} failed: {}",
					ship.getUniqueId(), e.toString());
			}
		}
		return connected;
	}
	
	/**
	 * Springs whose other end travels too are prepared for the move; the others snap,
	 * breaking the block and dropping it.
	 */
	public static void prepareSpringsForMove(
		ServerLevel level, ServerSubLevel ship, Set<UUID> travelling
	) {
		// Without Simulated there are no springs to handle; unlike connected, every failure here
		// is logged, not just the first.
		if (!SIMULATED_LOADED) {
			return;
		}
		try {
			Impl.prepareSpringsForMove(level, ship, travelling);
		} catch (Throwable e) {
			LOGGER.warn("[IPShipPortal] simulated: preparing the springs of ship {} failed: {}",
				ship.getUniqueId(), e.toString());
		}
	}
	
	public static double springReach(ServerSubLevel ship) {
		// Zero when Simulated is absent, and also when the ship has no springs.
		return SIMULATED_LOADED ? Impl.springReach(ship) : 0;
	}
	
	public static List<String> describeSprings(ServerLevel level) {
		return SIMULATED_LOADED ? Impl.describeSprings(level) : List.of();
	}
	
	public static boolean dockConnectors(ServerLevel level) {
		// The short-circuit keeps Impl, and with it Simulated's classes, untouched when the mod is
		// missing.
		return SIMULATED_LOADED && Impl.dockConnectors(level);
	}
	
	/**
	 * Marks every swivel bearing on a ship that is not assembled to assemble on its next
	 * tick.
	 *
	 * @return the number of bearings marked.
	 */
	public static int assembleSwivelBearings(ServerLevel level) {
		return SIMULATED_LOADED ? Impl.assembleSwivelBearings(level) : 0;
	}
	
	/**
	 * Repoint the walkers, joints and assemblies that name a moved ship by position.
	 */
	public static void shiftLoadedJoints(
		ServerLevel level, Map<UUID, BlockPos> shifts
	) {
		// Walkers are shifted first and regardless of Simulated; the checks below only guard the
		// Simulated joints.
		IPWalkerCompat.shiftLoadedWalkers(level, shifts);
		
		// Also returns for an empty map, since allMatch over an empty stream is true; when every
		// shift is zero no saved position would change.
		if (!SIMULATED_LOADED || shifts.values().stream().allMatch(BlockPos.ZERO::equals)) {
			return;
		}
		try {
			Impl.shiftLoadedJoints(level, shifts);
		} catch (Throwable e) {
			LOGGER.warn("[IPShipPortal] simulated: pointing ships' joints at moved plots failed: {}",
				e.toString());
		}
	}
	
	/**
	 * @return null when a contraption was assembled, otherwise the reason it was not.
	 */
	public static String simAssemble(ServerLevel level, BlockPos assembler, BlockPos from) {
		if (!SIMULATED_LOADED) {
			return "Simulated is not loaded";
		}
		try {
			// A null result from the helper becomes "nothing to assemble", and any Exception
			// becomes its text, so the caller gets null or a reason string instead of an
			// exception.
			return SimAssemblyHelper.assembleFromSingleBlock(
				level, assembler, from, false, false
			) == null ? "nothing to assemble" : null;
		} catch (Exception e) {
			return e.toString();
		}
	}
	
	public static String clickAssembler(ServerLevel level, BlockPos pos) {
		if (!SIMULATED_LOADED) {
			return "Simulated is not loaded";
		}
		// The block entity is looked up at the position blockAt returns, and that position is the
		// one named in every reply.
		BlockPos at = IPElevatorFrames.blockAt(level, pos);
		if (!(level.getBlockEntity(at) instanceof PhysicsAssemblerBlockEntity assembler)) {
			return "no physics assembler at " + at.toShortString();
		}
		// Captured before the click so a refusal left over from an earlier attempt is not reported
		// again; only a new exception object, compared by identity, counts as a refusal.
		AssemblyException before = assembler.getLastAssemblyException();
		assembler.assembleOrDisassemble();
		
		AssemblyException refusal = assembler.getLastAssemblyException();
		return refusal == null || refusal == before
			? "clicked " + at.toShortString()
			: "refused: " + refusal.component.getString();
	}
	
	/**
	 * Kept apart so Simulated's classes are only loaded when Simulated is installed.
	 */
	private static final class Impl {
		
		/**
		 * Each moved ship's loaded block entities are visited. Bearings receive that ship's own
		 * shift plus the whole map, while springs and connectors look up their partner's shift in
		 * the map.
		 */
		static void shiftLoadedJoints(ServerLevel level, Map<UUID, BlockPos> shifts) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container == null) {
				return;
			}
			for (var moved : shifts.entrySet()) {
				// UUIDs that do not resolve to a server ship in this level's container are
				// skipped.
				if (!(container.getSubLevel(moved.getKey()) instanceof ServerSubLevel ship)) {
					continue;
				}
				for (BlockEntity blockEntity : blockEntities(ship)) {
					if (blockEntity instanceof SwivelBearingBlockEntity bearing) {
						shiftBearing(bearing, moved.getValue(), shifts);
					} else if (blockEntity instanceof SpringBlockEntity spring) {
						shiftSpring(level, spring, shifts);
					} else if (blockEntity instanceof DockingConnectorBlockEntity connector) {
						shiftConnector(connector, shifts);
					}
				}
			}
		}
		
		/**
		 * Copying into a new list lets callers such as prepareSpringsForMove destroy blocks while
		 * looping without iterating a chunk's block entity map directly; chunks that are not
		 * loaded contribute nothing.
		 */
		private static List<BlockEntity> blockEntities(ServerSubLevel ship) {
			List<BlockEntity> blockEntities = new ArrayList<>();
			// The ship's own loaded plot chunks, not the world's.
			for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
				blockEntities.addAll(holder.getChunk().getBlockEntities().values());
			}
			return blockEntities;
		}
		
		static void prepareSpringsForMove(
			ServerLevel level, ServerSubLevel ship, Set<UUID> travelling
		) {
			for (BlockEntity blockEntity : blockEntities(ship)) {
				if (!(blockEntity instanceof SpringBlockEntity spring)) {
					continue;
				}
				BlockPos pos = spring.getBlockPos();
				BlockState state = spring.getBlockState();
				UUID partner = spring.getPartnerSubLevelID();
				
				// A spring survives only when its partner ship id is in the travelling set. A null
				// partner or one that stays behind takes the else branch, where destroyBlock with
				// true drops the block.
				if (partner != null && travelling.contains(partner)) {
					if (state.getBlock() instanceof SpringBlock block) {
						// beforeMove receives the spring's own level and position for both the
						// level and the position arguments.
						block.beforeMove(level, level, state, pos, pos);
					}
				} else {
					LOGGER.info(
						"[IPShipPortal] simulated: spring at {} of ship {} snaps, its other end stays behind",
						pos.toShortString(), ship.getUniqueId()
					);
					level.destroyBlock(pos, true);
				}
			}
		}
		
		private static void shiftSpring(
			ServerLevel level, SpringBlockEntity spring, Map<UUID, BlockPos> shifts
		) {
			UUID partner = spring.getPartnerSubLevelID();
			// A spring is left as it is unless its partner ship is in the map with a nonzero
			// offset.
			BlockPos shift = partner == null ? null : shifts.get(partner);
			if (shift == null || shift.equals(BlockPos.ZERO)) {
				return;
			}
			// Point the saved goal at where the partner now is.
			CompoundTag saved = spring.saveWithoutMetadata(level.registryAccess());
			if (saved.contains("Goal")) {
				spring.setPartnerPos(BlockPos.of(saved.getLong("Goal")).offset(shift), partner);
				spring.setChanged();
			}
		}
		
		// Moves the saved position of the other connector by the shift of its ship.
		private static void shiftConnector(
			DockingConnectorBlockEntity connector, Map<UUID, BlockPos> shifts
		) {
			// A connector with no partner ship id, or whose partner ship is not in the map, gets a
			// null shift and is left unchanged.
			BlockPos shift = connector.otherConnectorSubLevelId == null
				? null : shifts.get(connector.otherConnectorSubLevelId);
			if (connector.otherConnectorPosition == null || shift == null || shift.equals(BlockPos.ZERO)) {
				return;
			}
			// Example: saved position (3, 70, 8) with partner shift (0, 0, 4096) becomes (3, 70,
			// 4104); setChanged marks the entity dirty so the new value is saved.
			connector.otherConnectorPosition = connector.otherConnectorPosition.offset(shift);
			connector.setChanged();
		}
		
		static double springReach(ServerSubLevel ship) {
			// Takes the largest snapping distance over the ship's loaded springs; springs with 3
			// and 7 give 7, and no springs give 0.
			double reach = 0;
			for (BlockEntity blockEntity : blockEntities(ship)) {
				if (blockEntity instanceof SpringBlockEntity spring) {
					reach = Math.max(reach, spring.getSnappingDistance());
				}
			}
			return reach;
		}
		
		static List<String> describeSprings(ServerLevel level) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			List<String> lines = new ArrayList<>();
			if (container == null) {
				return lines;
			}
			for (ServerSubLevel ship : container.getAllSubLevels()) {
				for (BlockEntity blockEntity : blockEntities(ship)) {
					if (blockEntity instanceof SpringBlockEntity spring) {
						// A spring counts as ticked when that same object is among the plot's
						// block entity actors; the loop checks every actor without stopping early.
						boolean ticked = false;
						for (BlockEntitySubLevelActor actor : ship.getPlot().getBlockEntityActors()) {
							ticked |= actor == spring;
						}
						lines.add("Spring on ship " + ship.getUniqueId()
							+ " tied to " + spring.getPartnerSubLevelID()
							+ (spring.getPairedSpring() == null ? ": no partner" : ": paired")
							+ (ticked ? "" : ", not ticked by Sable (no physics)"));
					} else if (blockEntity instanceof DockingConnectorBlockEntity connector) {
						DockingConnectorBlockEntity other = connector.getOtherConnector();
						lines.add("Docking connector on ship " + ship.getUniqueId()
							+ " tied to " + connector.otherConnectorSubLevelId
							+ (other != null && connector.getBlockPos().equals(other.otherConnectorPosition)
							? ": docked" : ": not docked"));
					}
				}
			}
			return lines;
		}
		
		/**
		 * Pairs the first two docking connectors found on ships.
		 *
		 * @return false when fewer than two connectors were found.
		 */
		static boolean dockConnectors(ServerLevel level) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			List<DockingConnectorBlockEntity> connectors = new ArrayList<>();
			// A missing container returns false, the same answer as finding fewer than two
			// connectors.
			if (container == null) {
				return false;
			}
			for (ServerSubLevel ship : container.getAllSubLevels()) {
				for (BlockEntity blockEntity : blockEntities(ship)) {
					if (blockEntity instanceof DockingConnectorBlockEntity connector) {
						connectors.add(connector);
					}
				}
			}
			if (connectors.size() < 2) {
				return false;
			}
			// Which two connectors are paired depends on the iteration order of the ships and of
			// each chunk's block entity map.
			connectors.get(0).pairTo(connectors.get(1));
			return true;
		}
		
		static int assembleSwivelBearings(ServerLevel level) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container == null) {
				return 0;
			}
			int count = 0;
			for (ServerSubLevel ship : container.getAllSubLevels()) {
				// Only loaded plot chunks are scanned, so bearings in unloaded chunks are neither
				// marked nor counted; bearings that are already assembled are skipped too.
				for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
					for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
						if (blockEntity instanceof SwivelBearingBlockEntity bearing
							&& !bearing.isAssembled()) {
							bearing.assembleNextTick = true;
							count++;
						}
					}
				}
			}
			return count;
		}
		
		// The plate position is moved by the shift of the rotor's ship; the plate is
		// re-associated when either the rotor's ship or the bearing's own ship moved.
		private static void shiftBearing(
			SwivelBearingBlockEntity bearing, BlockPos ownShift, Map<UUID, BlockPos> shifts
		) {
			BlockPos plate = bearing.getPlatePos();
			UUID rotor = bearing.getSubLevelID();
			// The rotor's ship must appear in the map, even with a zero shift; otherwise the
			// bearing is left alone.
			if (plate == null || rotor == null || !shifts.containsKey(rotor)) {
				return;
			}
			BlockPos rotorShift = shifts.getOrDefault(rotor, BlockPos.ZERO);
			// When neither the rotor's ship nor the bearing's own ship moved, nothing is changed
			// or logged.
			if (rotorShift.equals(BlockPos.ZERO) && ownShift.equals(BlockPos.ZERO)) {
				return;
			}
			// Example: plate (0, 70, 0) with rotor shift (0, 0, 4096) becomes (0, 70, 4096). A
			// shift of only the bearing's own ship keeps the plate position but still
			// re-associates the plate below.
			if (!rotorShift.equals(BlockPos.ZERO)) {
				bearing.setPlatePos(plate.offset(rotorShift));
			}
			bearing.associatePlateWithParent();
			bearing.notifyUpdate();
			// Logs the plate position from before and after the shift, with the rotor's ship and
			// its offset.
			LOGGER.info("[IPShipPortal] swivel bearing at {}: plate {} -> {} " +
					"(rotor ship {} moved by {})",
				bearing.getBlockPos().toShortString(), plate.toShortString(),
				bearing.getPlatePos().toShortString(), rotor, rotorShift.toShortString()
			);
		}
	}
}
