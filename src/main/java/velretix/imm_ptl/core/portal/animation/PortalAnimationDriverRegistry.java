/*
 * The readers PortalAnimationDriver.registerDeserializer records, by driver type id.
 */
package velretix.imm_ptl.core.portal.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the single shared map from driver type id to reader. It is a ConcurrentHashMap, so
 * registering and reading may happen on different threads, and registering an id again replaces
 * its reader.
 */
final class PortalAnimationDriverRegistry {
    static final Map<ResourceLocation, Function<CompoundTag, PortalAnimationDriver>> READERS =
        new ConcurrentHashMap<>();
    
    private PortalAnimationDriverRegistry() {
    }
}
