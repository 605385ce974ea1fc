/*
 * The portal core's nether portal lighting: fire placed in an obsidian frame in the overworld or
 * the nether (NeoForge's PortalSpawnEvent) makes a linked pair of nether portals, the lit one and
 * its reverse in a new obsidian frame at the mapped position of the other dimension (coordinates
 * divided or multiplied by 8, moved aside clear of other portals), each with its flipped twin. A frame in a ship's plot goes through the ship-portal hooks
 * (IPShipPortals, and IPShipPortalPocketCases for held builds): they may refuse it, give its world position for the mapping, carry the lit
 * side to where the ship stands and mount it on the ship once the pair exists.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalPocketCases;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalManipulation;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.custom_portal_gen.CustomPortalGeneration;
import velretix.q_misc_util.my_util.DQuaternion;

public final class NetherPortalGeneration {
    /** The built-in generation of a lit obsidian frame. */
    public static final CustomPortalGeneration INTRINSIC_NETHER_PORTAL =
        new CustomPortalGeneration(ResourceLocation.fromNamespaceAndPath("imm_ptl", "intrinsic_nether_portal"));

    /** The largest opening a frame may hold, as vanilla's 21 x 21. */
    private static final int MAX_AREA = 21 * 21;

    private NetherPortalGeneration() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(NetherPortalGeneration::onPortalSpawn);
    }

    private static void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getState().getBlock() instanceof BaseFireBlock
            && light(level, event.getPos()) != null) {
            event.setCanceled(true);
        }
    }

    /** Lights the frame around the fire at {@code firePos}; the lit portal, or null when none lit. */
    @Nullable
    public static NetherPortalEntity light(ServerLevel level, BlockPos firePos) {
        ResourceKey<Level> destDim = level.dimension() == Level.OVERWORLD ? Level.NETHER
            : level.dimension() == Level.NETHER ? Level.OVERWORLD : null;
        ServerLevel destLevel = destDim == null ? null : level.getServer().getLevel(destDim);
        if (destLevel == null) {
            return null;
        }
        for (Direction.Axis normal : new Direction.Axis[]{Direction.Axis.Z, Direction.Axis.X}) {
            BlockPortalShape shape = findFrame(level, firePos, normal);
            if (shape == null) {
                continue;
            }
            if (!IPShipPortals.mayGenerateFrom(level, shape.anchor, INTRINSIC_NETHER_PORTAL)
                || IPShipPortalPocketCases.refusesPortalAt(level, shape.anchor)) {
                return null;
            }
            return makePair(level, shape, destLevel);
        }
        return null;
    }

    /** The opening of air (and fire) in the plane of {@code normal} around the position, if obsidian frames all of it. */
    @Nullable
    private static BlockPortalShape findFrame(Level level, BlockPos start, Direction.Axis normal) {
        Set<BlockPos> area = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        open.add(start.immutable());
        while (!open.isEmpty()) {
            BlockPos cell = open.poll();
            if (area.contains(cell)) {
                continue;
            }
            BlockState state = level.getBlockState(cell);
            if (state.getBlock() == Blocks.OBSIDIAN) {
                continue;
            }
            if (!state.isAir() && !(state.getBlock() instanceof BaseFireBlock)) {
                return null;
            }
            area.add(cell);
            if (area.size() > MAX_AREA) {
                return null;
            }
            for (Direction direction : Direction.values()) {
                if (direction.getAxis() != normal) {
                    open.add(cell.relative(direction));
                }
            }
        }
        BlockPortalShape shape = new BlockPortalShape(area, normal);
        for (BlockPos frame : shape.frameAreaWithoutCorner) {
            if (level.getBlockState(frame).getBlock() != Blocks.OBSIDIAN) {
                return null;
            }
        }
        return shape;
    }

    private static NetherPortalEntity makePair(ServerLevel level, BlockPortalShape shape, ServerLevel destLevel) {
        Vec3 axisW = shape.axis == Direction.Axis.Z ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
        Vec3 axisH = new Vec3(0, 1, 0);

        NetherPortalEntity portal = new NetherPortalEntity(NetherPortalEntity.ENTITY_TYPE, level);
        place(portal, shape, axisW, axisH);
        portal.setDestDim(destLevel.dimension());
        Object token = IPShipPortals.beforePairDerived(portal, shape);

        // The far frame: the same opening, at the mapped world position of the anchor, or moved
        // along its width to the nearest place where it touches no other portal's blocks.
        BlockPos from = IPShipPortals.positionForMapping(level, shape.anchor);
        double factor = level.dimension() == Level.OVERWORLD ? 1 / 8.0 : 8;
        BlockPos destAnchor = new BlockPos((int) Math.floor(from.getX() * factor),
            Math.max(destLevel.getMinBuildHeight() + 2, Math.min(from.getY(), destLevel.getMinBuildHeight() + destLevel.getHeight() - 24)),
            (int) Math.floor(from.getZ() * factor));
        Direction along = shape.axis == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        BlockPortalShape destShape = moved(shape, destAnchor.subtract(shape.anchor));
        for (int i = 1; !isFree(destLevel, destShape); i++) {
            destShape = moved(shape, destAnchor.relative(along, i % 2 == 0 ? i / 2 : -(i + 1) / 2).subtract(shape.anchor));
        }
        destShape.frameAreaWithoutCorner.forEach(cell -> destLevel.setBlockAndUpdate(cell, Blocks.OBSIDIAN.defaultBlockState()));
        fill(destLevel, destShape);
        fill(level, shape);

        NetherPortalEntity reverse = new NetherPortalEntity(NetherPortalEntity.ENTITY_TYPE, destLevel);
        place(reverse, destShape, axisW.scale(-1), axisH);
        // The lit side may stand turned on a ship: the rotation carries its faces onto the far frame's.
        DQuaternion rotation = PortalManipulation.getPortalOrientationQuaternion(axisW, axisH)
            .hamiltonProduct(PortalManipulation.getPortalOrientationQuaternion(portal.getAxisW(), portal.getAxisH()).getConjugated());
        portal.setRotation(rotation);
        portal.setDestination(reverse.getOriginPos());
        reverse.setRotation(rotation.getConjugated());
        reverse.setDestDim(level.dimension());
        reverse.setDestination(portal.getOriginPos());

        // Each side gets its flipped twin, so the pair works from both faces, a cluster of four.
        NetherPortalEntity flipped = new NetherPortalEntity(NetherPortalEntity.ENTITY_TYPE, level);
        NetherPortalEntity parallel = new NetherPortalEntity(NetherPortalEntity.ENTITY_TYPE, destLevel);
        flipped.blockPortalShape = shape;
        parallel.blockPortalShape = destShape;
        link(portal, flipped, reverse, parallel);
        link(flipped, portal, parallel, reverse);
        link(reverse, parallel, portal, flipped);
        link(parallel, reverse, flipped, portal);
        portal.rectifyClusterPortals(false);
        for (NetherPortalEntity each : new NetherPortalEntity[]{portal, flipped, reverse, parallel}) {
            each.level().addFreshEntity(each);
        }
        IPShipPortals.afterPairSpawned(portal, token);
        return portal;
    }

    private static void link(NetherPortalEntity portal, NetherPortalEntity flipped, NetherPortalEntity reverse, NetherPortalEntity parallel) {
        PortalExtension extension = PortalExtension.get(portal);
        extension.flippedPortal = flipped;
        extension.reversePortal = reverse;
        extension.parallelPortal = parallel;
        extension.flippedPortalId = flipped.getUUID();
        extension.reversePortalId = reverse.getUUID();
        extension.parallelPortalId = parallel.getUUID();
        portal.reversePortalId = reverse.getUUID();
    }

    /** The shape moved by the shift. */
    private static BlockPortalShape moved(BlockPortalShape shape, BlockPos shift) {
        Set<BlockPos> area = new LinkedHashSet<>();
        shape.area.forEach(cell -> area.add(cell.offset(shift)));
        return new BlockPortalShape(area, shape.axis);
    }

    /** Whether no block of the shape's opening and frame, nor one beside them, is another portal's placeholder. */
    private static boolean isFree(Level level, BlockPortalShape shape) {
        for (BlockPos cell : Sets.union(shape.area, shape.frameAreaWithoutCorner)) {
            for (BlockPos near : BlockPos.betweenClosed(cell.offset(-1, -1, -1), cell.offset(1, 1, 1))) {
                if (level.getBlockState(near).getBlock() == PortalPlaceholderBlock.instance) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Fills the opening with placeholder blocks (the fire goes). */
    private static void fill(ServerLevel level, BlockPortalShape shape) {
        BlockState placeholder = PortalPlaceholderBlock.instance.defaultBlockState().setValue(PortalPlaceholderBlock.AXIS, shape.axis);
        shape.area.forEach(cell -> level.setBlockAndUpdate(cell, placeholder));
    }

    /** Puts the portal over the shape's opening, facing along the given axes. */
    private static void place(BreakablePortalEntity portal, BlockPortalShape shape, Vec3 axisW, Vec3 axisH) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos cell : shape.area) {
            minX = Math.min(minX, cell.getX());
            minY = Math.min(minY, cell.getY());
            minZ = Math.min(minZ, cell.getZ());
            maxX = Math.max(maxX, cell.getX() + 1);
            maxY = Math.max(maxY, cell.getY() + 1);
            maxZ = Math.max(maxZ, cell.getZ() + 1);
        }
        portal.setOriginPos(new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0));
        portal.setOrientation(axisW, axisH);
        portal.setSize(shape.axis == Direction.Axis.Z ? maxX - minX : maxZ - minZ, maxY - minY);
        portal.blockPortalShape = shape;
    }
}
