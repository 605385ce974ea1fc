// Stand-in for Minecraft's ThrownEnderpearl: a thrown pearl that, when it hits, takes its owner to
// where it landed, changing dimension when the owner is in another level.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ThrownEnderpearl extends Entity {
    public static final EntityType<ThrownEnderpearl> TYPE = EntityType.Builder.<ThrownEnderpearl>of(ThrownEnderpearl::new, MobCategory.MISC)
        .sized(0.25F, 0.25F).build("minecraft:ender_pearl");

    @Nullable
    private Entity owner;

    public ThrownEnderpearl(EntityType<ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    @Nullable
    public Entity getOwner() {
        return owner;
    }

    /** Flies on by its motion and hits the first solid block it enters. */
    @Override
    public void tick() {
        super.tick();
        // No gravity, drag or entity hits here, unlike Minecraft's pearl, which falls as it flies.
        Vec3 next = position().add(getDeltaMovement());
        BlockPos cell = BlockPos.containing(next);
        if (level().getBlockState(cell).blocksMotion()) {
            onHit(new BlockHitResult(next, Direction.UP, cell, false));
        } else {
            setPos(next);
        }
    }

    /**
     * Moves the owner without hurting it, whereas Minecraft's pearl also deals its owner fall
     * damage on landing.
     */
    protected void onHit(HitResult result) {
        if (owner != null && level() instanceof ServerLevel level) {
            if (owner.level() != level) {
                owner = owner.changeDimension(new DimensionTransition(level, position(), owner.getDeltaMovement(), owner.getYRot(), owner.getXRot()));
            } else {
                owner.teleportTo(getX(), getY(), getZ());
            }
        }
        discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
