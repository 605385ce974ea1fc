// Stand-in for Colorwheel's ClrwlEngine: the engine of Colorwheel's backend (Flywheel under shader
// packs).
package dev.djefrey.colorwheel.engine;

import dev.engine_room.flywheel.api.backend.Engine;

public class ClrwlEngine implements Engine {
    public net.minecraft.core.Vec3i renderOrigin = net.minecraft.core.Vec3i.ZERO;

    @Override
    public net.minecraft.core.Vec3i renderOrigin() {
        return renderOrigin;
    }
}
