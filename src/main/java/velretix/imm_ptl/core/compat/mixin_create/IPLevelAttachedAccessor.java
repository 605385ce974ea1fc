/*
 * Exposes the Guava LoadingCache inside Flywheel's LevelAttached, which maps each LevelAccessor to
 * its attached value, so entries for a level can be reached directly.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.google.common.cache.LoadingCache;

import dev.engine_room.flywheel.lib.util.LevelAttached;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelAttached.class, remap = false)
public interface IPLevelAttachedAccessor {
    @Accessor("cache")
    LoadingCache<LevelAccessor, Object> ip_getCache();
}
