// Stand-in for Flywheel's Backends: its own backends, registered by id.
package dev.engine_room.flywheel.backend;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.engine.EngineImpl;

import net.minecraft.resources.ResourceLocation;

public final class Backends {
    public static final Backend INSTANCING = Backend.REGISTRY.register(
        ResourceLocation.fromNamespaceAndPath("flywheel", "instancing"), level -> new EngineImpl());

    private Backends() {
    }
}
