/*
 * A portal tied to blocks: placeholder blocks fill its opening and a frame surrounds it. On the
 * server it checks itself every CHECK_INTERVAL ticks and breaks, with its reverse portal, once the
 * frame or a placeholder is gone, unless it is unbreakable.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

public abstract class BreakablePortalEntity extends Portal {
    private static final int CHECK_INTERVAL = 20;

    @Nullable
    public BlockPortalShape blockPortalShape;
    public boolean unbreakable = false;
    @Nullable
    public UUID reversePortalId;

    protected BreakablePortalEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * A portal with no reverse portal leads one way only.
     */
    public boolean isOneWay() {
        return reversePortalId == null;
    }

    /**
     * Whether every cell of the opening still holds a placeholder and every frame cell a block
     * that is neither air nor a placeholder.
     */
    public boolean isIntactNow() {
        if (blockPortalShape == null) {
            return false;
        }
        Level level = level();
        for (BlockPos cell : blockPortalShape.area) {
            if (level.getBlockState(cell).getBlock() != PortalPlaceholderBlock.instance) {
                return false;
            }
        }
        for (BlockPos cell : blockPortalShape.frameAreaWithoutCorner) {
            BlockState state = level.getBlockState(cell);
            if (state.isAir() || state.getBlock() == PortalPlaceholderBlock.instance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the placeholders of the opening and removes this portal, then breaks its loaded cluster
     * and its reverse portal the same way (each clears its own opening), leaving the unbreakable
     * ones. Does nothing while unbreakable.
     */
    public void breakPortalNow() {
        if (unbreakable || isRemoved()) {
            return;
        }
        if (blockPortalShape != null) {
            for (BlockPos cell : blockPortalShape.area) {
                if (level().getBlockState(cell).getBlock() == PortalPlaceholderBlock.instance) {
                    level().setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        remove(RemovalReason.KILLED);
        PortalExtension.forClusterPortals(this, portal -> {
            if (portal instanceof BreakablePortalEntity breakable) {
                breakable.breakPortalNow();
            } else if (portal != this && !portal.isRemoved()) {
                portal.remove(RemovalReason.KILLED);
            }
        });
        Level dest = getDestinationWorld();
        Entity reverse = reversePortalId == null || dest == null ? null : dest.getEntity(reversePortalId);
        if (reverse instanceof BreakablePortalEntity breakable) {
            breakable.breakPortalNow();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel && !unbreakable && tickCount % CHECK_INTERVAL == 0 && !isRemoved() && !isIntactNow()) {
            breakPortalNow();
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        blockPortalShape = tag.contains("netherPortalShape", Tag.TAG_COMPOUND)
            ? BlockPortalShape.fromTag(tag.getCompound("netherPortalShape")) : null;
        unbreakable = tag.getBoolean("unbreakable");
        reversePortalId = tag.hasUUID("reversePortalId") ? tag.getUUID("reversePortalId") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (blockPortalShape != null) {
            tag.put("netherPortalShape", blockPortalShape.toTag());
        }
        tag.putBoolean("unbreakable", unbreakable);
        if (reversePortalId != null) {
            tag.putUUID("reversePortalId", reversePortalId);
        }
    }
}
