/*
 * Reaches the EntityCulling mod only through reflection and method handles, so that portal views
 * can show entities and block entities it would hide. available() resolves the Cullable interface,
 * its setCulled and setTimeout methods, and the config's skipBlockEntityCulling field once. A null
 * cullable is the single off flag, and any later failure sets it. onPortalPassesBegin and
 * onPortalPassesEnd bracket the passes: begin saves the switch and forces it true, and end writes
 * the saved value back to the same config object. onEntityInPortalView works per entity and needs
 * no pairing.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Compatibility with the optional EntityCulling mod, accessed purely by reflection.
 */
public final class IPEntityCullingCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static boolean initialized = false;
    @Nullable
    private static Class<?> cullable;
    @Nullable
    private static MethodHandle setCulled;
    @Nullable
    private static MethodHandle setTimeout;
    @Nullable
    private static Field modInstance;
    @Nullable
    private static Field modConfig;
    @Nullable
    private static Field skipBlockEntityCulling;
    
    /**
     * The config the {@code skipBlockEntityCulling} switch was changed on, so the restore
     * targets the same object.
     */
    @Nullable
    private static Object switchedConfig;
    private static boolean savedSkipBlockEntityCulling;
    
    private IPEntityCullingCompat() {
    }
    
    private static boolean available() {
        if (!initialized) {
            initialized = true;
            if (ModList.get().isLoaded("entityculling")) {
                try {
                    // If any lookup below throws, the catch resets cullable to null. The other
                    // handles may then be half set, but they go unused because the entry points
                    // check available() first.
                    cullable = Class.forName("dev.tr7zw.entityculling.access.Cullable");
                    // A public lookup finds only public members of public classes; a non-public
                    // target makes the lookup throw and disables the compat.
                    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                    // Typed to Object receivers so invokeExact can be called with any entity
                    setCulled = lookup.findVirtual(cullable, "setCulled",
                        MethodType.methodType(void.class, boolean.class))
                        .asType(MethodType.methodType(void.class, Object.class, boolean.class));
                    setTimeout = lookup.findVirtual(cullable, "setTimeout",
                        MethodType.methodType(void.class))
                        .asType(MethodType.methodType(void.class, Object.class));
                    
                    Class<?> base = Class.forName("dev.tr7zw.entityculling.EntityCullingModBase");
                    // getField finds only public fields; instance is read later with get(null), so
                    // it must be static.
                    modInstance = base.getField("instance");
                    modConfig = base.getField("config");
                    skipBlockEntityCulling = Class.forName("dev.tr7zw.entityculling.versionless.Config")
                        .getField("skipBlockEntityCulling");
                }
                catch (ReflectiveOperationException | RuntimeException e) {
                    // Stay inert rather than failing a portal pass
                    LOGGER.warn("[IPEntityCulling] EntityCulling's classes are not as expected; "
                        + "entities hidden by it may be missing in portal views", e);
                    cullable = null;
                }
            }
        }
        return cullable != null;
    }
    
    /**
     * Marks an entity that appears in a portal view as not culled.
     */
    public static void onEntityInPortalView(Entity entity) {
        // Entities that do not implement Cullable are left alone. The short-circuit also keeps the
        // null cullable from being dereferenced when the compat is off.
        if (!available() || !cullable.isInstance(entity)) {
            return;
        }
        try {
            // The Object casts make the call site's type exactly (Object, boolean)void, the type
            // the handle was adapted to; without them invokeExact throws WrongMethodTypeException.
            setCulled.invokeExact((Object) entity, false);
            setTimeout.invokeExact((Object) entity);
        }
        catch (Throwable e) {
            LOGGER.warn("[IPEntityCulling] marking an entity visible failed; not trying again", e);
            // Throwable is caught because invokeExact declares it. Clearing cullable makes
            // available() false for all later calls, since initialized stays true.
            cullable = null;
        }
    }
    
    /**
     * Enables EntityCulling's {@code skipBlockEntityCulling} switch for the portal passes.
     */
    public static void onPortalPassesBegin() {
        // A non-null switchedConfig means begin ran without a matching end. Returning here keeps
        // the first saved value rather than overwriting it with the forced true.
        if (!available() || switchedConfig != null) {
            return;
        }
        try {
            Object mod = modInstance.get(null);
            Object config = mod != null ? modConfig.get(mod) : null;
            // With no mod instance or config yet, nothing is switched and switchedConfig stays
            // null, so the matching end call does nothing.
            if (config == null) {
                return;
            }
            savedSkipBlockEntityCulling = skipBlockEntityCulling.getBoolean(config);
            skipBlockEntityCulling.setBoolean(config, true);
            // Set only after both reads and the write succeed, so a failure leaves nothing to
            // restore.
            switchedConfig = config;
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[IPEntityCulling] switching block entity culling failed; not trying again", e);
            cullable = null;
        }
    }
    
    /** Restores the switch changed by {@link #onPortalPassesBegin()}. */
    public static void onPortalPassesEnd() {
        // Does not check available(): even after a later failure disables the compat, a switch
        // changed earlier is still restored.
        Object config = switchedConfig;
        if (config == null) {
            return;
        }
        // Cleared before the write, so a failed restore is not retried on every end call.
        switchedConfig = null;
        try {
            skipBlockEntityCulling.setBoolean(config, savedSkipBlockEntityCulling);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[IPEntityCulling] restoring block entity culling failed", e);
        }
    }
}
