// Stand-in for Pehkui's ScaleRegistries: its registries of scale types and modifiers, by id.
package virtuoel.pehkui.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ScaleRegistries {
    public static final Map<ResourceLocation, ScaleType> SCALE_TYPES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, ScaleModifier> SCALE_MODIFIERS = new LinkedHashMap<>();

    private ScaleRegistries() {}

    /** Adds the entry under the id and returns it; an id already taken is refused. */
    public static <E> E register(Map<ResourceLocation, E> registry, ResourceLocation id, E entry) {
        if (registry.putIfAbsent(id, entry) != null) {
            throw new IllegalArgumentException(id + " is already registered");
        }
        return entry;
    }
}
