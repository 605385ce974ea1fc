/*
 * Makes blocks on ships projected into an entity's level affect that entity as if they were local.
 * The speed and jump hooks run after vanilla has computed its factor. They substitute a far-half
 * value only when vanilla returned exactly 1.0, trying the block at the feet first and then a
 * lower probe. The inside-block hook runs at the end of checkInsideBlocks. It moves the entity box
 * into each intersecting ship's local frame, then calls the block's entityInside and the entity's
 * onInsideBlock for every kept, non-air position.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.List;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;

// Applies the effects of far-half ship blocks projected into the entity's level:
// speed and jump factors, and entityInside/onInsideBlock for blocks the entity overlaps.
// Injectors use require = 0 so a missing target does not fail the mixin.
@Mixin(Entity.class)
public abstract class MixinEntity_StraddleBlockEffects {
    @Shadow
    public abstract Level level();

    @Shadow
    public abstract AABB getBoundingBox();

    @Shadow
    public abstract boolean isAlive();

    @Shadow
    protected abstract void onInsideBlock(BlockState state);

    // only overrides a neutral vanilla factor
    @ModifyReturnValue(method = "getBlockSpeedFactor", at = @At("RETURN"), require = 0)
    private float ip_farHalfSpeedFactor(float factor) {
        // Any non-neutral vanilla factor wins, so a local soul sand or honey block is never
        // overridden by a ship block.
        if (factor != 1.0F) {
            return factor;
        }
        Entity self = (Entity) (Object) this;
        // The first probe is at offset 0.0 and the second at 0.500001. If the first finds a block
        // whose own factor is also 1.0, that block is not returned and the code moves on to the
        // second probe.
        BlockState feet = IPStraddleCut.farHalfBlockUnder(self, 0.0);
        if (feet != null && feet.getBlock().getSpeedFactor() != 1.0F) {
            return feet.getBlock().getSpeedFactor();
        }

        // fall back to the block just below the feet
        BlockState below = IPStraddleCut.farHalfBlockUnder(self, 0.500001);
        // When the second probe also yields null, the neutral 1.0 passes through unchanged.
        return below != null ? below.getBlock().getSpeedFactor() : factor;
    }

    @ModifyReturnValue(method = "getBlockJumpFactor", at = @At("RETURN"), require = 0)
    private float ip_farHalfJumpFactor(float factor) {
        // Same two-probe order as the speed factor, applied to getJumpFactor.
        if (factor != 1.0F) {
            return factor;
        }
        Entity self = (Entity) (Object) this;
        BlockState feet = IPStraddleCut.farHalfBlockUnder(self, 0.0);
        if (feet != null && feet.getBlock().getJumpFactor() != 1.0F) {
            return feet.getBlock().getJumpFactor();
        }
        BlockState below = IPStraddleCut.farHalfBlockUnder(self, 0.500001);
        return below != null ? below.getBlock().getJumpFactor() : factor;
    }

    // maps the entity's bounds into each overlapping projected ship's frame and
    // runs the inside-block effects for every kept, non-air block it covers
    @Inject(method = "checkInsideBlocks", at = @At("TAIL"), require = 0)
    private void ip_insideFarHalfBlocks(CallbackInfo ci) {
        List<IPStraddleCut.Projection> projections = IPStraddleCut.projectionsInto(level());
        // An empty list means nothing is projected into this level, so the whole pass is skipped.
        if (projections.isEmpty()) {
            return;
        }
        AABB bounds = getBoundingBox();
        for (IPStraddleCut.Projection projection : projections) {
            // A cheap box test in the entity's level runs before the eight-corner transform.
            if (!projection.mappedBounds().intersects(bounds)) {
                continue;
            }

            // The ship's logical pose is passed through the projection's map. The resulting pose
            // is then used in reverse to bring world points into ship coordinates.
            Pose3d mapped = projection.map().mapPose(projection.ship().logicalPose());
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            // Bit 0 of i picks X, bit 1 picks Y and bit 2 picks Z, so i = 0 is the min corner and
            // i = 7 the max corner. All eight corners are transformed because under rotation any
            // of them can become the extreme on an axis.
            for (int i = 0; i < 8; i++) {
                Vec3 corner = mapped.transformPositionInverse(new Vec3(
                    (i & 1) == 0 ? bounds.minX : bounds.maxX,
                    (i & 2) == 0 ? bounds.minY : bounds.maxY,
                    (i & 4) == 0 ? bounds.minZ : bounds.maxZ
                ));
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
                maxZ = Math.max(maxZ, corner.z);
            }

            Level shipLevel = projection.ship().getLevel();
            // Nudging each face inward by 1e-7 keeps a face lying exactly on a block boundary from
            // pulling in the neighbour. For example, maxX = 3.0 gives containing(2.9999999) = 2,
            // not 3.
            BlockPos min = BlockPos.containing(minX + 1e-7, minY + 1e-7, minZ + 1e-7);
            BlockPos max = BlockPos.containing(maxX - 1e-7, maxY - 1e-7, maxZ - 1e-7);
            for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                // Checked before every position so that once an earlier block's effect leaves the
                // entity dead, no further blocks are applied.
                if (!isAlive()) {
                    return;
                }
                // Positions that keepsBlock rejects for this mapped pose are not part of the
                // projected half and are skipped.
                if (!projection.keepsBlock(mapped, pos)) {
                    continue;
                }
                // The state is read from the ship's own level at the ship-local position, not from
                // the entity's level.
                BlockState state = shipLevel.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                // Any failure becomes a ReportedException whose crash report carries the block
                // details from the ship level and position.
                try {
                    state.entityInside(shipLevel, pos, (Entity) (Object) this);
                    onInsideBlock(state);
                } catch (Throwable throwable) {
                    CrashReport report = CrashReport.forThrowable(throwable, "Colliding entity with block");
                    CrashReportCategory category = report.addCategory("Block being collided with");
                    CrashReportCategory.populateBlockDetails(category, shipLevel, pos, state);
                    throw new ReportedException(report);
                }
            }
        }
    }
}
