/*
 * A living entity that implements Cullable with plain fields: it starts culled, setTimeout makes
 * isForcedVisible true, and it reads and writes no save data.
 */
package velretix.imm_ptl.core.compat;

import dev.tr7zw.entityculling.access.Cullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.TestMob;

/**
 * A mob as EntityCulling makes every entity: cullable, with its culled flag and time-out.
 */
final class CullableMob extends LivingEntity implements Cullable {
    /**
     * Starts true, so a test can tell whether a hook cleared it.
     */
    private boolean culled = true;
    private boolean timedOut;

    CullableMob(Level level) {
        super(TestMob.TYPE, level);
    }

    @Override
    public void setTimeout() {
        timedOut = true;
    }

    @Override
    public boolean isForcedVisible() {
        return timedOut;
    }

    @Override
    public void setCulled(boolean culled) {
        this.culled = culled;
    }

    @Override
    public boolean isCulled() {
        return culled;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
