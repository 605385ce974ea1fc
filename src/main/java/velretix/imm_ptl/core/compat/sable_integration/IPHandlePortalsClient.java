/*
 * Keeps the local player's hold on a ship handle so that it can be grabbed and dragged across
 * portals. During a grab, clip hooks (beforeSweep, sweepClip, sweptState, sweptLevel) remember a
 * handle found through a portal, beforeStartHold turns it into a pending hold, and
 * afterHoldReplaced makes that hold current and sends its chain to the server. Each tick,
 * beforeTick decides whether the hold runs, waits or stops. Player teleports rebuild the frame on
 * the player side, and server move notices are queued until the ship appears in its new dimension.
 * grabCenterSeen and holdLevel give the grab code the ship's level and its center as seen from the
 * player's world.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.index.SimTags;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.block_manipulation.BlockManipulationClient;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalSimilarity;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCallClient;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Client side of holding a handle through a portal. A hold keeps the frame from the player's
 * world to the held ship's world and the portal chain it was picked through; the chain is sent
 * to the server, which resolves its own frame from it. The hold follows the player through
 * portals and the ship when it moves through one.
 */
public final class IPHandlePortalsClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPHandlePortalsClient() {}

    private static final String SERVER =
        "velretix.imm_ptl.core.compat.sable_integration.IPHandlePortals.RemoteCallables.";

    // ticks the held ship may be missing from its dimension before the hold lets go
    private static final int MOVE_MESSAGE_GRACE_TICKS = 10;

    /**
     * Unlike the server's record, this hold is mutable, and its fields are updated in place as the
     * player and the ship move.
     */
    private static final class Hold {
        final UUID ship;
        // the dimension the held ship is in; follows the ship when it moves through a portal
        ResourceKey<Level> shipDim;
        // the player's dimension; the hold lets go if the player turns up anywhere else
        ResourceKey<Level> playerDim;
        // maps points in the player's world to the held ship's world
        IPPortalSimilarity frame;
        // the portal links sent to the server, which resolves its own frame from them
        final ListTag chain;

        // a move the server announced that has not shown up on this client yet: the ship's new
        // dimension and the portal map taking it there
        @Nullable
        ResourceKey<Level> movedTo;
        @Nullable
        IPPortalSimilarity pendingMove;
        // block offset of the handle over the pending moves
        BlockPos shift = BlockPos.ZERO;

        // ticks spent waiting for a moved ship to show up, and for a missing ship to come back
        int waited;
        int removedFor;
        // the player went through a mirror; the hold lets go on the next tick
        boolean lost;

        Hold(UUID ship, ResourceKey<Level> shipDim, ResourceKey<Level> playerDim,
             IPPortalSimilarity frame, ListTag chain) {
            this.ship = ship;
            this.shipDim = shipDim;
            this.playerDim = playerDim;
            this.frame = frame;
            this.chain = chain;
        }
    }

    /**
     * The current hold; null when nothing is held or the grab was made without a prepared hold.
     */
    @Nullable
    private static Hold hold;

    // the hold being taken, until the game replaces its held handle
    @Nullable
    private static Hold starting;

    // the ship block the last clip found across a portal
    @Nullable
    private static IPPhysicsStaffPortalsClient.Picked swept;

    /**
     * Returned by beforeTick: RUN when the hold carries on, WAIT while the ship is awaited, STOP
     * to let go.
     */
    public enum TickAction { RUN, WAIT, STOP; }

    /**
     * Prepares the hold for a handle about to be grabbed. A handle in the player's own level that
     * was not pointed at remotely is held directly; otherwise it must be seen across a portal.
     */
    public static void beforeStartHold(Level level, Player player, BlockPos pos) {
        // Cleared first so that any early return leaves nothing for afterHoldReplaced to promote.
        starting = null;
        // Only the local player on a client level can take a hold.
        if (!(player instanceof LocalPlayer local) || !(level instanceof ClientLevel clientLevel)) { return; }
        SubLevel ship = IPStraddleCut.shipAt(clientLevel, pos);
        if (ship == null) { return; }
        IPPhysicsStaffPortalsClient.Picked across;
        // The handle the last clip swept is reused only when it is the same ship object and the
        // same block.
        if (swept != null && swept.ship() == ship && swept.hit().getBlockPos().equals(pos)) {
            across = swept;
        }
        else if (clientLevel == local.level() && !isRemoteTarget(clientLevel, pos)) {
            across = null;
        }
        else {
            across = pickAcross(local, ship);
            if (across == null) {
                LOGGER.info(
                    "[IPHandle] the handle at {} on ship {} of {} is not seen across a portal; not held",
                    pos, ship.getUniqueId(), clientLevel.dimension().location()
                );
                return;
            }
        }
        // The chain stored is the inner links list, which afterHoldReplaced wraps again under
        // "links".
        starting = (across == null)
            ? new Hold(ship.getUniqueId(), clientLevel.dimension(), local.level().dimension(),
                IPPortalSimilarity.IDENTITY, new ListTag())
            : new Hold(ship.getUniqueId(), clientLevel.dimension(), local.level().dimension(),
                across.frame(), across.chain().getList("links", Tag.TAG_COMPOUND));
    }

    /**
     * The grab went through: the prepared hold becomes the current one and the server is told.
     */
    public static void afterHoldReplaced(BlockPos pos) {
        // The prepared hold replaces the current one even when it is null, so a grab with nothing
        // prepared clears any earlier hold.
        hold = starting;
        starting = null;
        swept = null;
        if (hold == null) { return; }
        // The list is wrapped under "links", the key the server reads the chain from.
        CompoundTag chain = new CompoundTag();
        chain.put("links", hold.chain);
        McRemoteProcedureCallClient.tellServerToInvoke(
            SERVER + "hold",
            hold.ship, hold.shipDim, pos, chain
        );
        if (!hold.chain.isEmpty()) {
            LOGGER.info("[IPHandle] holding a handle on ship {} of {} across a portal", hold.ship, hold.shipDim.location());
        }
    }

    public static void onStopped() {
        hold = null;
    }

    private static boolean isRemoteTarget(ClientLevel level, BlockPos pos) {
        // True only when the remote pointer hits this exact block in this dimension.
        return level.dimension().equals(BlockManipulationClient.remotePointedDim)
            && BlockManipulationClient.remoteHitResult instanceof BlockHitResult hit
            && hit.getBlockPos().equals(pos);
    }

    // the given ship, if the player's reach finds it across a portal
    @Nullable
    private static IPPhysicsStaffPortalsClient.Picked pickAcross(LocalPlayer player, SubLevel ship) {
        Vec3 eye = player.getEyePosition();
        // The ray runs from the eye along the view for the player's block reach.
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        // The own-level result handed in is a miss at the ray's end, so any hit comes from across
        // a portal.
        IPPhysicsStaffPortalsClient.Picked picked = IPPhysicsStaffPortalsClient.pickAlong(
            player, eye, end,
            BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end)), 1.0F
        ).picked();
        // The ship is compared by identity, so only the very ship being grabbed counts.
        return (picked != null && picked.ship() == ship) ? picked : null;
    }

    /**
     * A clip in the player's level that also sees through portals. A handle found on a ship across
     * a portal is remembered and returned.
     */
    public static BlockHitResult sweepClip(Level level, ClipContext context, Supplier<BlockHitResult> own) {
        // The ordinary clip runs first; its hit is the fallback for every case below.
        BlockHitResult hit = own.get();
        LocalPlayer player = Minecraft.getInstance().player;
        // Portal sweeping applies only to clips in the local player's own level.
        if (player == null || player.level() != level) { return hit; }
        IPPhysicsStaffPortalsClient.PickResult result = IPPhysicsStaffPortalsClient.pickAlong(
            player, context.getFrom(), context.getTo(), hit, 1.0F
        );
        IPPhysicsStaffPortalsClient.Picked picked = result.picked();
        if (picked == null) {
            // With no ship picked, pickAlong's own block hit is preferred, since it may stop on a
            // block across a portal.
            return (result.hit() instanceof BlockHitResult block) ? block : hit;
        }
        // A ship block that is not tagged as a handle gives the plain hit, and nothing is
        // remembered.
        if (!picked.ship().getLevel().getBlockState(picked.hit().getBlockPos()).is(SimTags.Blocks.HANDLES)) {
            return hit;
        }
        // Remembered for sweptState, sweptLevel and beforeStartHold until beforeSweep or
        // afterHoldReplaced clears it.
        swept = picked;
        return picked.hit();
    }

    // the block state at a swept position is read from the swept ship's level
    public static BlockState sweptState(Level level, BlockPos pos, Supplier<BlockState> own) {
        // The field is read once into a local so that the check and the read use the same pick.
        IPPhysicsStaffPortalsClient.Picked picked = swept;
        return (picked != null && picked.hit().getBlockPos().equals(pos))
            ? picked.ship().getLevel().getBlockState(pos)
            : own.get();
    }

    public static Level sweptLevel(Level level, BlockPos pos) {
        IPPhysicsStaffPortalsClient.Picked picked = swept;
        return (picked != null && picked.hit().getBlockPos().equals(pos)) ? picked.ship().getLevel() : level;
    }

    public static void beforeSweep() {
        swept = null;
    }

    /**
     * Decides each tick whether the hold goes on. A ship announced as moved is waited for in its
     * new dimension, then the held position is carried over; a ship missing from its dimension is
     * waited for a short while; a lost hold, or a player no longer in the hold's world, lets go.
     */
    public static TickAction beforeTick(@Nullable BlockPos pos, Consumer<BlockPos> setPos) {
        Hold current = hold;
        // Without a hold or a held position there is nothing to check.
        if (current == null || pos == null) { return TickAction.RUN; }
        LocalPlayer player = Minecraft.getInstance().player;
        // A mirror crossing or a player in any world but the hold's ends the hold at once.
        if (current.lost || player == null || !player.level().dimension().equals(current.playerDim)) {
            LOGGER.info(
                "[IPHandle] let go: lost={} player in {} (hold's world {})",
                current.lost,
                (player == null ? null : player.level().dimension().location()),
                current.playerDim.location()
            );
            return TickAction.STOP;
        }
        if (current.movedTo != null) {
            // look for the ship at the shifted handle position in its new dimension
            net.minecraft.client.multiplayer.ClientLevel movedLevel = ClientWorldLoader.getOptionalWorld(current.movedTo);
            // The ship is looked up by the shifted position in its new level. For example, pos
            // (10,64,3) with a pending shift of (100,0,0) is looked up at (110,64,3).
            SubLevel atHandle = (movedLevel == null)
                ? null
                : Sable.HELPER.getContaining(movedLevel, pos.offset(current.shift));
            SubLevel moved = (atHandle != null && !atHandle.isRemoved()
                && atHandle.getUniqueId().equals(current.ship)) ? atHandle : null;
            if (moved == null) {
                // Counted up to 100 ticks; each new move notice resets the count.
                if (++current.waited > MOVED_SHIP_TIMEOUT_TICKS) {
                    LOGGER.info("[IPHandle] ship {} never showed up in {}; let go", current.ship, current.movedTo.location());
                    return TickAction.STOP;
                }
                return TickAction.WAIT;
            }
            // The caller receives the handle's new position before the frame is updated.
            setPos.accept(pos.offset(current.shift));
            current.shipDim = current.movedTo;
            if (current.pendingMove != null) {
                // The queued portal maps are added after the existing frame, as on the server.
                current.frame = current.frame.then(current.pendingMove);
                current.pendingMove = null;
            }
            current.movedTo = null;
            current.shift = BlockPos.ZERO;
            current.removedFor = 0;
            return TickAction.RUN;
        }
        if (shipIn(current.shipDim, current.ship) == null) {
            // A ship missing from its dimension is tolerated for 10 ticks, which can leave room
            // for a move notice to arrive.
            if (++current.removedFor > MOVE_MESSAGE_GRACE_TICKS) {
                LOGGER.info("[IPHandle] let go: ship {} gone from {}", current.ship, current.shipDim.location());
                return TickAction.STOP;
            }
            return TickAction.WAIT;
        }
        current.removedFor = 0;
        return TickAction.RUN;
    }

    /**
     * The level the held ship is in, when it is not {@code own} and is loaded on this client.
     */
    public static Level holdLevel(Level own) {
        Hold current = hold;
        if (current == null || current.shipDim.equals(own.dimension())) { return own; }
        ClientLevel level = ClientWorldLoader.getOptionalWorld(current.shipDim);
        // A ship level that is not loaded on this client falls back to own.
        return (level != null) ? level : own;
    }

    /**
     * The held ship's grab center as the player sees it, mapped from the ship's world into the
     * player's.
     */
    public static Vector3d grabCenterSeen(Vector3d center) {
        return seen(hold, center);
    }

    /**
     * The same for a hold still being taken.
     */
    public static Vector3d startingGrabCenterSeen(Vector3d center) {
        return seen(starting, center);
    }

    private static Vector3d seen(@Nullable Hold of, Vector3d center) {
        if (of != null) {
            // The point is unmapped from the ship's world into the player's and overwritten in
            // place; with no hold it is returned unchanged.
            Vec3 mapped = of.frame.unmapPoint(new Vec3(center.x, center.y, center.z));
            center.set(mapped.x, mapped.y, mapped.z);
        }
        return center;
    }

    /**
     * A hold follows its player through a mappable portal. Through a mirror it is marked lost and
     * lets go on the next tick.
     */
    public static void onPlayerTeleported(Portal portal) {
        Hold current = hold;
        if (current == null) { return; }
        if (!IPPhysicsStaffPortals.isMappable(portal)) {
            // Nothing else changes here; beforeTick sees the flag on the next tick and returns
            // STOP.
            current.lost = true;
            return;
        }
        onPlayerTeleported(IPPhysicsStaffPortals.mapOf(portal), portal.getDestDim());
    }

    /**
     * Moves the hold's player side through a portal into {@code dim}.
     */
    static void onPlayerTeleported(IPPortalSimilarity through, ResourceKey<Level> dim) {
        Hold current = hold;
        if (current == null) { return; }
        // from the new world back through the portal, then on to the ship as before
        current.frame = through.inverse().then(current.frame);
        // Updating playerDim keeps beforeTick's dimension check passing after the crossing.
        current.playerDim = dim;
    }

    // The ship with the given id in a client level, or null when the level is not loaded or the
    // ship is missing or removed.
    @Nullable
    private static SubLevel shipIn(ResourceKey<Level> dim, UUID ship) {
        net.minecraft.client.multiplayer.ClientLevel level = ClientWorldLoader.getOptionalWorld(dim);
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
            (level == null) ? null : SubLevelContainer.getContainer(level);
        SubLevel found = (container == null) ? null : container.getSubLevel(ship);
        // A removed ship counts as missing.
        return (found == null || found.isRemoved()) ? null : found;
    }

    // ticks a moved ship may take to show up in its new dimension before the hold lets go
    private static final int MOVED_SHIP_TIMEOUT_TICKS = 100;

    // Told by the server that the held ship moved through a portal. The move stays pending until
    // the ship shows up in its new dimension; moves announced meanwhile add up.
    public static final class RemoteCallables {
        private RemoteCallables() {}

        public static void onShipMoved(
            UUID ship, ResourceKey<Level> dim, BlockPos shift,
            Vec3 origin, Vec3 dest, DQuaternion rotation, double scale
        ) {
            Hold current = hold;
            // Notices for other ships, or received while nothing is held, are ignored.
            if (current == null || !current.ship.equals(ship)) { return; }
            // The rotation is normalized after it is rebuilt from the sent components.
            IPPortalSimilarity through = new IPPortalSimilarity(
                new IPPortalIsometry(
                    origin, dest,
                    new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()
                ),
                scale
            );
            // Moves that arrive before the ship appears are composed in order. For example, moves
            // A then B give A.then(B).
            current.pendingMove = (current.pendingMove == null)
                ? through
                : current.pendingMove.then(through);
            // Shifts add up only while a move is already pending; otherwise the new shift starts
            // fresh. For example, shifts (100,0,0) then (0,0,50) sum to (100,0,50), and movedTo
            // takes the last dimension.
            current.shift = (current.movedTo != null) ? current.shift.offset(shift) : shift;
            current.movedTo = dim;
            // Each notice restarts the wait for the ship to appear.
            current.waited = 0;
            LOGGER.info("[IPHandle] held ship {} moved to {}", ship, dim.location());
        }
    }
}
