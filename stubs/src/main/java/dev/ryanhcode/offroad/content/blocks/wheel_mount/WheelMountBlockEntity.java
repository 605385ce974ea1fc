// Stand-in for Offroad's WheelMountBlockEntity: a wheel hung under a ship on its suspension. Its ray
// goes down from the mount to the wheel's full reach; the ground it meets sets how far the
// suspension extends, and the ship's physics tick (here each tick of the mount while on a ship)
// reads the ground block under the wheel.
package dev.ryanhcode.offroad.content.blocks.wheel_mount;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public class WheelMountBlockEntity extends KineticBlockEntity {
    public static final BlockEntityType<WheelMountBlockEntity> TYPE = new BlockEntityType<>("offroad:wheel_mount");
    /** How far below the mount's centre the wheel reaches at full extension. */
    public static final double REACH = 2.5;

    private double extension = REACH;
    @Nullable
    private BlockPos groundPos;
    private BlockState ground = Blocks.AIR.defaultBlockState();

    public WheelMountBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        SubLevel ship = level == null || level.isClientSide ? null : Sable.HELPER.getContaining(level, worldPosition);
        if (ship != null) {
            sable$physicsTick(ship, 1 / 20.0);
        }
    }

    /** How far down the ground is, in the world, from the mount's centre; the full reach when the ray meets none. */
    public double computeMaxExtensionToTerrain() {
        Vec3 from = Vec3.atCenterOf(worldPosition);
        ClipContext ray = new ClipContext(from, from.add(0, -REACH, 0), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty());
        // On a ship the ray passes its own ship, so it goes from where the mount stands in the world.
        ray.sable$setIgnoredSubLevel(Sable.HELPER.getContaining(level, worldPosition));
        BlockHitResult hit = level.clip(ray);
        if (hit.getType() == HitResult.Type.MISS) {
            groundPos = null;
            return REACH;
        }
        groundPos = hit.getBlockPos();
        return Sable.HELPER.projectOutOfSubLevel(level, from).distanceTo(hit.getLocation());
    }

    public void sable$physicsTick(SubLevel subLevel, double timeStep) {
        extension = computeMaxExtensionToTerrain();
        ground = groundPos == null ? Blocks.AIR.defaultBlockState() : level.getBlockState(groundPos);
    }

    public double getExtension() {
        return extension;
    }

    /** The block the wheel stands on, air when it hangs free. */
    public BlockState getGround() {
        return ground;
    }
}
