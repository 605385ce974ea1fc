/*
 * Fluid is moved through portal placeholder blocks for pipes, but only while the pipe mod's engine
 * switch is on. Each pipe face touching a placeholder is an End kept in one shared map. Filling an
 * End writes straight into the buffer of the End linked across the portal, and the far pipe drains
 * it from there. A server tick task hands fluid that sits undrained back to the End it came from.
 * Hold timestamps stop an end from pushing fluid back the way it just arrived.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Relays fluid between Pipes 'n Physics pipes on either side of a portal.
 *
 * <p>Each pipe end facing a portal placeholder block gets a buffered fluid
 * handler; filling it deposits the fluid into the buffer of the linked end
 * across the portal, where the far pipe can drain it. Fluid left undrained
 * is returned to the end it came from.
 */
public final class IPPnpPortalRelay {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPPnpRelay] ";
    /**
     * This is read once from a JVM system property. It turns on link-change logging, return
     * logging and a buffer dump every 100 ticks.
     */
    private static final boolean DEBUG =
        Boolean.getBoolean("ip_aeronautics.debug.portalPipes");
    
    /** Buffer capacity of one end, in mB. */
    static final int CAPACITY = 1000;
    
    /** How often an end re-resolves its portal link. */
    private static final int LINK_REFRESH_TICKS = 20;
    
    /** How long an end that was fed refuses to push back the other way. */
    private static final int ONE_WAY_TICKS = 600;
    
    /** How long a buffer must sit undrained before it is returned. */
    private static final int RETURN_TICKS = 100;
    /**
     * Returns are only checked on every 20th server tick, so a buffer goes back after 100 to 119
     * idle ticks rather than at exactly 100.
     */
    private static final int RETURN_CHECK_TICKS = 20;
    
    /** How long draining returned fluid keeps the end from pushing. */
    private static final int BACKFLOW_HOLD_TICKS = 6_000;
    
    /**
     * Ends are keyed by dimension, packed pipe position and face, so repeated capability queries
     * and far-side lookups share the same End and its buffer. The map is emptied when the server
     * stops.
     */
    private static final Map<EndKey, End> ENDS = new HashMap<>();
    
    private IPPnpPortalRelay() {
    }
    
    /**
     * The fluid handler capability is registered on the portal placeholder block, and the
     * returning task is driven from the post-tick server event.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(RegisterCapabilitiesEvent.class,
            event -> event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, blockEntity, side) ->
                    handlerAt(level, pos, (Direction) side),
                PortalPlaceholderBlock.instance));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ENDS.clear());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            if (event.getServer().getTickCount() % RETURN_CHECK_TICKS == 0) {
                // Every End is visited, including far-side Ends that were only created through
                // far().
                ENDS.values().forEach(End::returnIfUndrained);
            }
        });
        if (DEBUG) {
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
                if (event.getServer().getTickCount() % 100 == 0) {
                    ENDS.forEach((key, end) -> LOGGER.info(TAG + "buffer {} {} {}: {} mB {}",
                        key.dimension().location(), BlockPos.of(key.pos()).toShortString(), key.face(),
                        end.buffer.getAmount(), end.buffer.isEmpty() ? "" : end.buffer.getFluid()));
                }
            });
        }
    }
    
    // Pipes 'n Physics' engine switch, looked up reflectively once.
    @Nullable
    private static ModConfigSpec.BooleanValue enableEngine;
    /**
     * The flag is set before the lookup is tried, so a failed lookup is never retried and engineOn
     * then always reports false.
     */
    private static boolean engineLookedUp;
    
    /**
     * The config field is found by reflection on the first call and cached; each call after that
     * reads the current value of the switch.
     */
    private static boolean engineOn() {
        if (!engineLookedUp) {
            engineLookedUp = true;
            try {
                var config = Class.forName("de.devin.pipesnphysics.PipesNPhysicsConfig");
                var field = config.getField("ENABLE_ENGINE");
                enableEngine = (ModConfigSpec.BooleanValue) field.get(null);
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOGGER.warn(TAG + "Pipes 'n Physics' enableEngine not found; pipes through portals use Create's transport", e);
            }
        }
        try {
            return enableEngine != null && enableEngine.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }
    
    @Nullable
    private static IFluidHandler handlerAt(Level level, BlockPos pos, @Nullable Direction side) {
        if (side == null || !(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        if (!engineOn()) {
            return null;
        }
        Direction face = side.getOpposite();
        if (!IPPortalFaces.facesPortalBlock(level.getBlockState(pos), face)) {
            return null;
        }
        BlockPos pipePos = pos.relative(side);
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, pipePos);
        if (pipe == null || !pipe.canHaveFlowToward(level.getBlockState(pipePos), face)) {
            return null;
        }
        // computeIfAbsent returns the existing End for this pipe face, so fluid buffered there
        // survives between capability queries.
        return ENDS.computeIfAbsent(
            EndKey.of(level, pipePos, face),
            k -> new End(serverLevel, pipePos.immutable(), face));
    }
    
    /**
     * The position is stored as a packed long so the key compares by value and never holds a
     * BlockPos that could change.
     */
    private record EndKey(ResourceKey<Level> dimension, long pos, Direction face) {
        static EndKey of(Level level, BlockPos pos, Direction face) {
            return new EndKey(level.dimension(), pos.asLong(), face);
        }
    }
    
    /**
     * The buffer holds fluid that arrived from the linked end and waits for this end's pipe to
     * drain it. fill never writes here; it writes into the far end's buffer.
     */
    private static final class End implements IFluidHandler {
        private final ServerLevel level;
        private final BlockPos pipePos;
        private final Direction face;
        private FluidStack buffer = FluidStack.EMPTY;
        // Far in the past, so the first fill is never held.
        private long holdUntil = Long.MIN_VALUE / 2;
        // Whether the buffer holds fluid returned from the far end.
        private boolean returned;
        /**
         * This is the End that last filled this buffer, and it is where undrained fluid is sent
         * back.
         */
        @Nullable
        private End from;
        // Game time the buffer was last filled from empty or drained.
        private long idleSince;
        @Nullable
        private IPCreatePortalPipes.Link link;
        /**
         * The link is cached and resolved again at most every LINK_REFRESH_TICKS.
         */
        private boolean linkChecked;
        private long linkCheckedAt;
        
        End(ServerLevel level, BlockPos pipePos, Direction face) {
            this.level = level;
            this.pipePos = pipePos;
            this.face = face;
        }
        
        // Records the source and holds this end against pushing back for a while.
        private void feed(End source) {
            // Math.max keeps a longer hold that is already set, such as the backflow hold, from
            // being cut down to ONE_WAY_TICKS.
            holdUntil = Math.max(holdUntil, level.getGameTime() + ONE_WAY_TICKS);
            from = source;
        }
        
        /**
         * Moves fluid that sat undrained for long enough back into the buffer
         * of the end it came from, as far as that buffer has room for the same
         * fluid.
         */
        private void returnIfUndrained() {
            // Example: idleSince 1000 at now 1080 waits, since 80 < 100. At now 1100 the fluid is
            // returned. If the clock was moved back, say now 500, it is returned at once.
            End home = from;
            long now = level.getGameTime();
            // A game time below the stamp (e.g. after /time set) counts as expired.
            if (buffer.isEmpty() || home == null
                || now - idleSince < RETURN_TICKS && now >= idleSince) {
                return;
            }
            // The home buffer holds one fluid at a time, so a different fluid there blocks the
            // return completely.
            if (!home.buffer.isEmpty()
                && !FluidStack.isSameFluidSameComponents(home.buffer, buffer)) {
                return;
            }
            // Only what fits is moved. Example: 600 mB here and 700 mB at home moves 300 mB, and
            // 300 mB stays here to be tried again on a later check.
            int amount = Math.min(buffer.getAmount(), CAPACITY - home.buffer.getAmount());
            if (amount <= 0) {
                return;
            }
            // The idle clock of home starts only when its buffer goes from empty to filled, so
            // topping it up does not reset the return timer.
            if (home.buffer.isEmpty()) {
                home.idleSince = home.level.getGameTime();
            }
            home.buffer = home.buffer.isEmpty()
                ? buffer.copyWithAmount(amount)
                : home.buffer.copyWithAmount(home.buffer.getAmount() + amount);
            // Home now refuses to push for ONE_WAY_TICKS and records this end as its source, so
            // fluid home leaves undrained can come back here later.
            home.feed(this);
            // The returned flag makes a later drain at home set the long backflow hold.
            home.returned = true;
            buffer = amount == buffer.getAmount()
                ? FluidStack.EMPTY
                : buffer.copyWithAmount(buffer.getAmount() - amount);
            idleSince = now;
            // Setting holdUntil to now lets this end push again straight away once its fluid has
            // been sent home.
            holdUntil = now;
            returned = false;
            if (DEBUG) {
                LOGGER.info(TAG + "{} mB undrained at {} {} back to {} {}",
                    amount, level.dimension().location(), pipePos.toShortString(),
                    home.level.dimension().location(), home.pipePos.toShortString());
            }
        }
        
        @Nullable
        private End far() {
            long now = level.getGameTime();
            // The link is looked up again on the first call, after LINK_REFRESH_TICKS, or when
            // game time has gone back below the stamp.
            if (!linkChecked || now - linkCheckedAt >= LINK_REFRESH_TICKS || now < linkCheckedAt) {
                IPCreatePortalPipes.Link found = IPCreatePortalPipes.link(level, pipePos, face);
                if (DEBUG && (found == null) != (link == null)) {
                    LOGGER.info(TAG + "{} {} {}: {}",
                        level.dimension().location(), pipePos.toShortString(), face,
                        found == null ? "no portal"
                            : "linked to " + found.farLevel().dimension().location()
                                + " " + found.farPos().toShortString() + " " + found.farSide());
                }
                link = found;
                linkChecked = true;
                linkCheckedAt = now;
            }
            IPCreatePortalPipes.Link current = link;
            // A link with no pipe at its far position gives no far end, so fill then accepts
            // nothing.
            if (current == null || IPCreatePortalPipes.farPipe(current) == null) {
                return null;
            }
            // The far End goes into the same map, so the far pipe's own capability query later
            // finds this same object and its buffer.
            return ENDS.computeIfAbsent(
                EndKey.of(current.farLevel(), current.farPos(), current.farSide()),
                k -> new End(current.farLevel(), current.farPos().immutable(), current.farSide()));
        }
        
        @Override
        public int getTanks() {
            return 1;
        }
        
        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            // A copy is returned so callers cannot change the buffer through the returned stack.
            return buffer.copy();
        }
        
        @Override
        public int getTankCapacity(int tank) {
            return CAPACITY;
        }
        
        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            // Every fluid is accepted here; fill itself refuses a fluid that differs from what the
            // far buffer holds.
            return true;
        }
        
        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            long now = level.getGameTime();
            // Example: holdUntil 5600 at now 5000 leaves 600 ticks, which is within 6000, so the
            // fill is refused. After the clock is set back to 0 with holdUntil 6600, 6600 exceeds
            // 6000, so the hold is ignored.
            if (now < holdUntil) {
                // A hold further ahead than the longest one is stale (clock moved back).
                if (holdUntil - now <= BACKFLOW_HOLD_TICKS) {
                    return 0;
                }
            }
            End far = far();
            // far can equal this when the link resolves back onto the same pipe face; accepting
            // fluid then would only loop it into its own buffer.
            if (far == null || far == this) {
                return 0;
            }
            // A buffer holds one fluid at a time.
            if (!far.buffer.isEmpty()
                && !FluidStack.isSameFluidSameComponents(far.buffer, resource)) {
                return 0;
            }
            // Example: 500 mB offered into a far buffer holding 800 mB accepts 200 mB.
            int amount = Math.min(resource.getAmount(), CAPACITY - far.buffer.getAmount());
            if (amount <= 0) {
                return 0;
            }
            // A simulated fill reports the amount it would accept without changing either end.
            if (action.execute()) {
                if (far.buffer.isEmpty()) {
                    far.idleSince = far.level.getGameTime();
                }
                far.buffer = far.buffer.isEmpty()
                    ? resource.copyWithAmount(amount)
                    : far.buffer.copyWithAmount(far.buffer.getAmount() + amount);
                // The far end remembers this end as the source and is held against filling back
                // toward it for ONE_WAY_TICKS.
                far.feed(this);
            }
            return amount;
        }
        
        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            // A request for a different fluid, or any request on an empty buffer, drains nothing.
            if (buffer.isEmpty() || !FluidStack.isSameFluidSameComponents(buffer, resource)) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), action);
        }
        
        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            // A maxDrain of zero or below, or an empty buffer, gives FluidStack.EMPTY.
            int amount = Math.min(maxDrain, buffer.getAmount());
            if (amount <= 0) {
                return FluidStack.EMPTY;
            }
            FluidStack drained = buffer.copyWithAmount(amount);
            if (action.execute()) {
                buffer = amount == buffer.getAmount()
                    ? FluidStack.EMPTY
                    : buffer.copyWithAmount(buffer.getAmount() - amount);
                long now = level.getGameTime();
                // Draining restarts the idle clock, so a buffer that is being drained steadily is
                // never sent home.
                idleSince = now;
                // Draining returned fluid keeps this end from pushing it straight back.
                if (returned) {
                    holdUntil = Math.max(holdUntil, now + BACKFLOW_HOLD_TICKS);
                    // The returned flag stays set while returned fluid remains, so each partial
                    // drain extends the hold again.
                    returned = !buffer.isEmpty();
                }
            }
            return drained;
        }
    }
}
