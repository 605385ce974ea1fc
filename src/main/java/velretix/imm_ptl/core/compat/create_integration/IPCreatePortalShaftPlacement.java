/*
 * Places a shaft item used on a portal placeholder block into the cell beside that block along the
 * portal axis, and finds where a block placed just behind a vertical connecting portal's plane
 * should go instead. The helper is registered once with the placement helper registry; useItemOn
 * looks it up by the stored id, asks getOffset for a target cell and places the block there.
 * getOffset picks the side from where the hit landed and needs that cell to be replaceable and a
 * shaft to face it across the portal. acrossStackPlane stands apart and walks the destination
 * world through the first matching global portal.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;

/**
 * placement helper for shafts used on a portal placeholder block: the shaft goes into the free cell
 * next to the portal block along its axis, when a shaft faces it across the portal
 */
public final class IPCreatePortalShaftPlacement implements IPlacementHelper {
    /**
     * registry id; -1 until register runs, and useItemOn does nothing while it is -1.
     */
    private static int id = -1;

    private IPCreatePortalShaftPlacement() {
    }

    public static void register() {
        // repeated calls keep the first registration.
        if (id < 0) {
            id = PlacementHelpers.register(new IPCreatePortalShaftPlacement());
        }
    }

    /**
     * places a shaft through this helper.
     * null when the helper does not apply or passes to the default block interaction
     */
    @Nullable
    public static ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // a sneaking player, or one who may not build, gets the normal interaction.
        if (id < 0 || player.isShiftKeyDown() || !player.mayBuild()) {
            return null;
        }
        IPlacementHelper helper = PlacementHelpers.get(id);
        if (!helper.matchesItem(stack) || !helper.matchesState(state)) {
            return null;
        }
        PlacementOffset offset = helper.getOffset(player, level, state, pos, hit);
        if (!offset.isSuccessful()) {
            return null;
        }
        // the cast relies on the item predicate, which accepts only block items whose block is a
        // simple shaft.
        ItemInteractionResult result = offset.placeInWorld(
            level, (BlockItem) stack.getItem(), player, hand, hit
        );
        // a pass result becomes null, so the caller carries on as if the helper did not apply.
        return result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION ? null : result;
    }

    // where a block placed at a position behind a vertical connecting portal's plane ends up:
    // the first replaceable cell on the far side, or a null level when there is none
    public record Across(@Nullable Level level, BlockPos pos) {
        // null when there is no place across
        public @Nullable Level level() {
            return level;
        }
    }

    private static final int ACROSS_RANGE = 12;

    @Nullable
    public static Across acrossStackPlane(Level level, BlockPos pos, Block placing) {
        Vec3 centre = Vec3.atCenterOf(pos);
        // the first teleportable vertical connecting portal whose plane the position is behind
        // decides the answer; later portals are not checked.
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
            if (!(portal instanceof VerticalConnectingPortal) || !portal.isTeleportable()) {
                continue;
            }
            double distance = portal.getDistanceToPlane(centre);
            // a positive distance is in front of the plane, where nothing is redirected.
            if (distance >= 0) {
                continue;
            }
            if (distance < -1) {
                // more than a block behind the plane
                return new Across(null, pos);
            }
            Level far = portal.getDestWorld();
            // search through the portal against its normal
            Vec3 into = portal.transformLocalVecNonScale(portal.getNormal().scale(-1));
            Direction along = Direction.getNearest(into.x, into.y, into.z);
            // the search starts at the block centre carried through the portal and steps along the
            // portal's inward normal, mapped to the far side and rounded to the nearest direction.
            BlockPos spot = BlockPos.containing(portal.transformPoint(centre));
            // at most ACROSS_RANGE cells, stopping early at the far world's build height or when
            // there is no destination world; example: shaft, shaft, air on the far side returns
            // the third cell.
            for (int i = 0; i < ACROSS_RANGE && far != null && !far.isOutsideBuildHeight(spot); i++, spot = spot.relative(along)) {
                BlockState there = far.getBlockState(spot);
                if (there.canBeReplaced()) {
                    return new Across(far, spot);
                }
                // a block other than the one being placed stops the search
                if (there.getBlock() != placing) {
                    break;
                }
            }
            // reaching here means no replaceable cell was found, reported as a null level with the
            // original position.
            return new Across(null, pos);
        }
        // null means no portal applies, so the normal placement goes ahead.
        return null;
    }

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> {
            Item item = stack.getItem();
            // any block item whose block is a simple shaft counts, whatever its type.
            return item instanceof BlockItem blockItem && blockItem.getBlock() instanceof AbstractSimpleShaftBlock;
        };
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() == PortalPlaceholderBlock.instance;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level world, BlockState state, BlockPos pos, BlockHitResult ray) {
        Direction.Axis axis = state.getValue(PortalPlaceholderBlock.AXIS);
        // hit location relative to the block centre; its component along the portal axis tells
        // which side was clicked.
        Vec3 local = ray.getLocation().subtract(Vec3.atCenterOf(pos));
        double d = axis.choose(local.x, local.y, local.z);
        // a hit with no offset along the axis gives no side, so placement fails.
        if (Math.abs(d) < 1.0e-4) {
            return PlacementOffset.fail();
        }
        // example: axis X and a hit at local x +0.5 give POSITIVE, so out is EAST and the shaft
        // goes into the cell east of the portal block.
        Direction.AxisDirection aim = d > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE;
        Direction out = Direction.get(aim, axis);
        BlockPos spot = pos.relative(out);
        // the cell next to the portal block must be free
        if (!world.getBlockState(spot).canBeReplaced()) {
            return PlacementOffset.fail();
        }
        // and a shaft across the portal must face it
        if (!IPCreatePortalShafts.shaftAcross(world, spot, out.getOpposite())) {
            return PlacementOffset.fail();
        }
        return PlacementOffset.success(spot, s -> {
            // the shaft is turned to the portal axis so it points through the portal.
            BlockState placed = s.setValue(RotatedPillarKineticBlock.AXIS, axis);
            // the server picks the shaft type, the client keeps the plain state
            return world.isClientSide() ? placed : ShaftBlock.pickCorrectShaftType(placed, world, spot);
        });
    }
}
