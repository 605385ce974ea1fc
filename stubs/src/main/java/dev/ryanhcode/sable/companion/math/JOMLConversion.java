// Stand-in for Sable's JOMLConversion: JOML vectors to Minecraft ones and back.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.Position;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class JOMLConversion {
    private JOMLConversion() {
    }

    public static Vec3 toMojang(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    public static Vector3d toJOML(Position p) {
        return new Vector3d(p.x(), p.y(), p.z());
    }
}
