/*
 * Clears, for the length of a portal pass, a sky colour cache field that the BadOptimizations mod
 * adds to ClientLevel, then puts the saved value back. The field is found by reflection once, on
 * the first beforePortalPass call. Callers pair beforePortalPass with afterPortalPass on the same
 * level and pass back the value it returned. Any access failure nulls the field, which switches
 * the compat off from then on.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class IPBadOptimizationsCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set before the lookup, so a missing mod or field is probed only once; later calls just
     * return the cached field, which may be null.
     */
    private static boolean initialized = false;

    @Nullable
    private static Field skyColorCacheField = null;

    @Nullable
    private static Field getField() {
        if (!initialized) {
            initialized = true;
            if (ModList.get().isLoaded("badoptimizations")) {
                try {
                    Field field = ClientLevel.class.getDeclaredField("bo$skyColorCache");
                    field.setAccessible(true);
                    skyColorCacheField = field;
                }
                catch (ReflectiveOperationException | RuntimeException e) {
                    // No cache field present; stay inert
                    LOGGER.info("[IPCompat] BadOptimizations' sky colour cache not found (caching off?): {}", e.toString());
                }
            }
        }
        return skyColorCacheField;
    }

    /**
     * Clears BadOptimizations' sky colour cache on the level before a portal pass.
     *
     * @return the previous cache value, to be restored via {@link #afterPortalPass(ClientLevel, Object)}
     */
    @Nullable
    public static Object beforePortalPass(ClientLevel level) {
        Field field = getField();
        if (field == null) {
            return null;
        }

        try {
            Object saved = field.get(level);
            // Nulling the cache on the level is what clears it for the pass; the old value is
            // returned so it can be restored.
            field.set(level, null);
            return saved;
        }
        catch (IllegalAccessException | IllegalArgumentException e) {
            // Disable for good
            skyColorCacheField = null;
            return null;
        }
    }

    public static void afterPortalPass(ClientLevel level, @Nullable Object saved) {
        // Reads the static field directly instead of calling getField: if no lookup happened, or a
        // failure disabled the compat, there is nothing to restore.
        Field field = skyColorCacheField;
        if (field == null) {
            return;
        }

        try {
            field.set(level, saved);
        }
        catch (IllegalAccessException | IllegalArgumentException e) {
            skyColorCacheField = null;
        }
    }
}
