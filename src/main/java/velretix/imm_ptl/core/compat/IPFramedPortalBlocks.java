/*
 * Puts portal placeholder blocks into the rectangular, block-aligned opening of a portal once a
 * frame of solid blocks surrounds it, and takes them out again when that portal is destroyed. Each
 * portal's own tick drives fill every CHECK_TICKS ticks, and the leave-level event drives clear.
 * Both turn the portal into the same Opening and use it as part of a Key. FILLED and GIVEN_UP are
 * shared between fill and clear: clear counts removals that follow a fill closely, and after
 * MAX_QUICK_REMOVALS in a row fill skips that opening until the server stops, when both are
 * emptied.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import de.nick1st.imm_ptl.events.ServerPortalTickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;

/**
 * When a portal's block-aligned rectangular opening is enclosed by a frame of
 * solid blocks and its cells hold only air or {@link PortalPlaceholderBlock}s,
 * the air cells are filled with placeholders. When such a portal is removed,
 * the placeholders in its opening that no other portal covers are cleared.
 *<p>
 * {@link IPLonePortalBlocks} only ever clears.
 */
public final class IPFramedPortalBlocks {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The same prefix as IPLonePortalBlocks, so log lines from both carry one tag.
     */
    private static final String TAG = "[IPPortalBlocks] ";
    
    /**
     * How often every portal gets its opening checked
     */
    private static final int CHECK_TICKS = 20;
    
    /**
     * Openings bigger than this many cells are ignored
     */
    private static final int MAX_CELLS = 1024;
    
    /**
     * Tolerance for the scale, axis alignment, plane offset and border rounding tests in Opening.
     */
    private static final double EPSILON = 1.0e-4;
    
    /**
     * A portal removed within this many ticks of its opening being filled
     * counts as a quick removal.
     */
    private static final int QUICK_REMOVAL_TICKS = 40;
    
    /**
     * Filling gives up on an opening after its portal was removed this many times in a row right after filling
     */
    private static final int MAX_QUICK_REMOVALS = 3;
    
    /**
     * Openings that were filled, and how many times in a row their portal was
     * removed right after a fill. Not persisted: cleared when the server stops.
     */
    private static final Map<Key, Filled> FILLED = new HashMap<>();
    
    /**
     * Openings given up on after their portal was removed too often in a row
     */
    private static final Set<Key> GIVEN_UP = new HashSet<>();
    
    private IPFramedPortalBlocks() {
    }
    
    /**
     * Registers the tick, leave-level and server-stopped listeners; nothing here runs until this
     * is called.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerPortalTickEvent.class, event -> {
            Portal portal = event.portal;
            // Uses each portal's own tick count, so portals created at different times are checked
            // on different server ticks.
            if (portal.tickCount % CHECK_TICKS != 0) {
                return;
            }
            Level portalLevel = portal.level();
            // Only server levels change blocks; client-side portal ticks do nothing.
            if (portalLevel instanceof ServerLevel serverLevel) {
                fill(serverLevel, portal);
            }
        });
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
            Entity entity = event.getEntity();
            if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
                return;
            }
            if (!(entity instanceof Portal portal)) {
                return;
            }
            // only portals that are destroyed, not unloaded ones
            if (entity.getRemovalReason() != null && entity.getRemovalReason().shouldDestroy()) {
                clear(serverLevel, portal);
            }
        });
        // Both maps are keyed by dimension and opening, so they are dropped together with the
        // server run that filled them.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            FILLED.clear();
            GIVEN_UP.clear();
        });
    }
    
    /**
     * Reads every cell, then the ring around it, and places blocks only after both pass, so a
     * failed check never leaves an opening half filled.
     */
    private static void fill(ServerLevel level, Portal portal) {
        Opening opening = Opening.of(portal);
        if (opening == null) {
            return;
        }
        Key key = new Key(level.dimension(), opening);
        // An opening given up on is skipped before any block is read.
        if (GIVEN_UP.contains(key)) {
            return;
        }
        // every cell must be loaded and hold either air or a placeholder already;
        // any other block leaves the opening alone
        List<BlockPos> air = new ArrayList<>();
        for (BlockPos cell : opening.cells()) {
            if (!level.isLoaded(cell)) {
                // An unloaded cell stops the whole fill; the next check, CHECK_TICKS later, tries
                // again.
                return;
            }
            BlockState state = level.getBlockState(cell);
            if (state.isAir()) {
                air.add(cell);
            } else if (state.getBlock() != PortalPlaceholderBlock.instance) {
                return;
            }
        }
        // An opening that is already full returns here, so the FILLED tick keeps the time of the
        // fill that actually placed blocks, and the quick-removal window counts from that fill.
        if (air.isEmpty()) {
            return;
        }
        // The ring holds no corners: a 2 by 3 opening checks 2*2 + 3*2 = 10 frame cells, and its
        // four corner blocks may be anything.
        for (BlockPos cell : opening.frame()) {
            if (!level.isLoaded(cell)) {
                return;
            }
            BlockState state = level.getBlockState(cell);
            // air, replaceable blocks and placeholders do not count as frame
            if (state.isAir() || state.canBeReplaced() || state.getBlock() == PortalPlaceholderBlock.instance) {
                return;
            }
        }
        // The axis is the normal's axis; IPLonePortalBlocks groups placeholders into sheets by
        // this same property.
        BlockState placeholder = PortalPlaceholderBlock.instance.defaultBlockState()
            .setValue(PortalPlaceholderBlock.AXIS, opening.normal().getAxis());
        for (BlockPos cell : air) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(cell, placeholder, 3);
        }
        // The quick-removal count carries over to the new fill. Only the tick is renewed: after
        // one quick removal the entry holds a far-past tick and count 1, and a refill at tick 500
        // stores (500, 1).
        Filled previous = FILLED.get(key);
        FILLED.put(key, new Filled(
            level.getGameTime(),
            previous == null ? 0 : previous.quickRemovals()
        ));
        LOGGER.info(
            TAG + "{} portal blocks put in the framed opening of {} at {} in {}",
            air.size(), portal.getUUID(), portal.getOriginPos(), level.dimension().location()
        );
    }
    
    /**
     * Unlike fill, unloaded cells are skipped instead of stopping the pass, so the loaded part of
     * the opening is still cleared.
     */
    private static void clear(ServerLevel level, Portal portal) {
        Opening opening = Opening.of(portal);
        if (opening == null) {
            return;
        }
        int cleared = 0;
        for (BlockPos cell : opening.cells()) {
            if (!level.isLoaded(cell)) {
                continue;
            }
            if (level.getBlockState(cell).getBlock() != PortalPlaceholderBlock.instance) {
                continue;
            }
            // another portal still covering the cell keeps its placeholder
            if (coveredByAnother(level, portal, cell)) {
                continue;
            }
            level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
            cleared++;
        }
        // If nothing was cleared, because nothing was placed or every cell is still covered, the
        // quick-removal count is left untouched.
        if (cleared == 0) {
            return;
        }
        LOGGER.info(
            TAG + "{} portal blocks taken from the opening of removed portal {} at {} in {}",
            cleared, portal.getUUID(), portal.getOriginPos(), level.dimension().location()
        );
        Key key = new Key(level.dimension(), opening);
        Filled filled = FILLED.remove(key);
        // With a fill at tick 1000, a removal at 1030 counts as quick (30 ≤ 40), while one at 1041
        // does not. A slow removal also drops the entry, so the next fill starts again from count
        // 0.
        if (filled == null || level.getGameTime() - filled.tick() > QUICK_REMOVAL_TICKS) {
            return;
        }
        int quickRemovals = filled.quickRemovals() + 1;
        // With MAX_QUICK_REMOVALS at 3, the first and second quick removals store counts 1 and 2,
        // and the third gives up on the opening.
        if (quickRemovals < MAX_QUICK_REMOVALS) {
            // keeps the count, with a tick far in the past so that a removal
            // without a new fill does not count as quick
            FILLED.put(key, new Filled(Long.MIN_VALUE / 2, quickRemovals));
        } else {
            GIVEN_UP.add(key);
            LOGGER.warn(
                TAG + "the portal at {} in {} was removed right after its opening got portal blocks, {} times in a row (another mod's frame check?): leaving that opening without portal blocks until the server stops",
                portal.getOriginPos(), level.dimension().location(), quickRemovals
            );
        }
    }
    
    /**
     * True when a live, non-global portal other than the removed one passes through the cell
     * centre. The centre must lie within half a block of the portal's plane and inside half its
     * width and height along its own axes. For a portal of width 2 centred at x = 10.0, cells with
     * centres 9.5 and 10.5 are covered, and 11.5 is not.
     */
    private static boolean coveredByAnother(ServerLevel level, Portal removed, BlockPos cell) {
        Vec3 centre = Vec3.atCenterOf(cell);
        return !IPPortalLookup.touching(level, new AABB(cell), p ->
            p != removed && !p.isRemoved() && !p.getIsGlobal()
                // the cell centre must be within half a block of the portal's plane
                && Math.abs(p.getDistanceToPlane(centre)) < 0.5
                && Math.abs(centre.subtract(p.getOriginPos()).dot(p.getAxisW())) < p.getWidth() / 2.0
                && Math.abs(centre.subtract(p.getOriginPos()).dot(p.getAxisH())) < p.getHeight() / 2.0
        ).isEmpty();
    }
    
    /**
     * Record equality covers the dimension and every Opening field. A new portal entity placed on
     * the same opening therefore shares the old entry's count and given-up state.
     */
    private record Key(ResourceKey<Level> dimension, Opening opening) {
    }
    
    /**
     * @param tick            when the opening was last filled, or a tick far in the past once its portal was removed
     * @param quickRemovals   how many times in a row the portal was removed right after a fill
     */
    private record Filled(long tick, int quickRemovals) {
    }
    
    /**
     * Cell coordinates of the opening in whole blocks: one layer on the normal's axis, spanned by
     * half-open ranges on the u and v axes.
     */
    private record Opening(
        Direction normal,
        int layer,        // the integer coordinate of the opening on the normal's axis
        Direction.Axis u, int u0, int u1, // [u0, u1) and [v0, v1): the cell ranges on these axes
        Direction.Axis v, int v0, int v1
    ) {
        
        /**
         * The rectangular opening of this portal on whole blocks, or null if the
         * portal is not one this ever fills.
         */
        @Nullable
        static Opening of(Portal portal) {
            // only non-breakable, non-global, teleporting portals with a destination and no scaling
            if (portal instanceof BreakablePortalEntity || portal.getIsGlobal() || !portal.isTeleportable()) {
                return null;
            }
            if (portal.getDestDim() == null) {
                return null;
            }
            // A scaled portal is never filled.
            if (Math.abs(portal.getScale() - 1.0) > EPSILON) {
                return null;
            }
            if (!(portal.getPortalShape() instanceof RectangularPortalShape)) {
                return null;
            }
            Vec3 origin = portal.getOriginPos();
            // portals in Sable plot space are skipped
            if (IPSableCompatHelper.isPlotSpacePosition(origin.x, origin.z)) {
                return null;
            }
            // All three of the portal's axes must be axis aligned; one tilted axis rejects the
            // portal.
            Direction normal = aligned(portal.getNormal());
            Direction w = aligned(portal.getAxisW());
            Direction h = aligned(portal.getAxisH());
            if (normal == null || w == null || h == null) {
                return null;
            }
            double plane = normal.getAxis().choose(origin.x, origin.y, origin.z);
            // the portal's plane must lie in the middle of a block layer
            if (Math.abs(plane - Math.floor(plane) - 0.5) > EPSILON) {
                return null;
            }
            // Origin x = 10.0 with width 2 gives [9, 11). Width 3 puts the borders at 8.5 and
            // 11.5, off the block grid, so the result is null.
            int[] uRange = range(w.getAxis().choose(origin.x, origin.y, origin.z), portal.getWidth());
            int[] vRange = range(h.getAxis().choose(origin.x, origin.y, origin.z), portal.getHeight());
            if (uRange == null || vRange == null) {
                return null;
            }
            // The product is taken as a long before the comparison. 32 by 32 = 1024 cells is
            // accepted, and 33 by 32 is rejected.
            if ((long) (uRange[1] - uRange[0]) * (vRange[1] - vRange[0]) > MAX_CELLS) {
                return null;
            }
            return new Opening(
                normal, (int) Math.floor(plane),
                w.getAxis(), uRange[0], uRange[1],
                h.getAxis(), vRange[0], vRange[1]
            );
        }
        
        /**
         * The direction the vector points along, or null if it is not axis aligned.
         */
        @Nullable
        private static Direction aligned(Vec3 vector) {
            // getNearest picks the direction closest to the vector. The dot product of its unit
            // vector with the normalized vector must then exceed 1 - EPSILON, which allows a tilt
            // of only a fraction of a degree.
            Direction nearest = Direction.getNearest(vector.x, vector.y, vector.z);
            if (Vec3.atLowerCornerOf(nearest.getNormal()).dot(vector.normalize()) > 1 - EPSILON) {
                return nearest;
            }
            return null;
        }
        
        /**
         * The cell range of a side, given as its centre and length on its axis.
         * null if a border is not at the border of a block, or the range is empty.
         */
        private static int @Nullable [] range(double centre, double length) {
            // Example: centre 3.0 and length 4 give min 1.0 and max 5.0, which round to [1, 5). A
            // length of 0 or less makes iMax ≤ iMin, which returns null.
            double min = centre - length / 2;
            double max = centre + length / 2;
            long iMin = Math.round(min);
            long iMax = Math.round(max);
            if (Math.abs(min - iMin) > EPSILON || Math.abs(max - iMax) > EPSILON || iMax <= iMin) {
                return null;
            }
            return new int[]{(int) iMin, (int) iMax};
        }
        
        /**
         * Lists (u1 - u0) * (v1 - v0) cells, u outermost; fill and clear both walk this list.
         */
        List<BlockPos> cells() {
            List<BlockPos> cells = new ArrayList<>();
            for (int a = u0; a < u1; a++) {
                for (int b = v0; b < v1; b++) {
                    cells.add(at(a, b));
                }
            }
            return cells;
        }
        
        /**
         * The ring of cells around the opening, in the same layer
         */
        List<BlockPos> frame() {
            // Only the four edges next to the opening, in the same layer; the corner cells are
            // left out.
            List<BlockPos> frame = new ArrayList<>();
            for (int a = u0; a < u1; a++) {
                frame.add(at(a, v0 - 1));
                frame.add(at(a, v1));
            }
            for (int b = v0; b < v1; b++) {
                frame.add(at(u0 - 1, b));
                frame.add(at(u1, b));
            }
            return frame;
        }
        
        /**
         * Axis ordinals index x, y and z. The normal, u and v are expected to be three different
         * axes, so that each coordinate is written once.
         */
        private BlockPos at(int a, int b) {
            int[] xyz = new int[3];
            xyz[normal.getAxis().ordinal()] = layer;
            xyz[u.ordinal()] = a;
            xyz[v.ordinal()] = b;
            return new BlockPos(xyz[0], xyz[1], xyz[2]);
        }
    }
}
