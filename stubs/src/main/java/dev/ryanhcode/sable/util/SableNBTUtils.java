// Stand-in for Sable's SableNBTUtils: poses and boxes to and from NBT.
package dev.ryanhcode.sable.util;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableNBTUtils {
    private SableNBTUtils() {
    }

    public static CompoundTag writePose3d(Pose3dc pose) {
        CompoundTag tag = new CompoundTag();
        tag.put("position", writeVector(pose.position()));
        tag.put("scale", writeVector(pose.scale()));
        tag.put("rotation_point", writeVector(pose.rotationPoint()));
        CompoundTag q = new CompoundTag();
        q.putDouble("x", pose.orientation().x());
        q.putDouble("y", pose.orientation().y());
        q.putDouble("z", pose.orientation().z());
        q.putDouble("w", pose.orientation().w());
        tag.put("orientation", q);
        return tag;
    }

    public static Pose3d readPose3d(CompoundTag tag) {
        Pose3d pose = new Pose3d();
        readVector(tag.getCompound("position"), pose.position());
        readVector(tag.getCompound("rotation_point"), pose.rotationPoint());
        if (tag.contains("scale")) {
            readVector(tag.getCompound("scale"), pose.scale());
        }
        CompoundTag q = tag.getCompound("orientation");
        pose.orientation().set(q.contains("w") ? new Quaterniond(q.getDouble("x"), q.getDouble("y"), q.getDouble("z"), q.getDouble("w")) : new Quaterniond());
        return pose;
    }

    public static CompoundTag writeBoundingBox(BoundingBox3d box) {
        CompoundTag tag = new CompoundTag();
        tag.put("min", writeVector(new Vector3d(box.minX, box.minY, box.minZ)));
        tag.put("max", writeVector(new Vector3d(box.maxX, box.maxY, box.maxZ)));
        return tag;
    }

    public static BoundingBox3d readBoundingBox(CompoundTag tag) {
        Vector3d min = readVector(tag.getCompound("min"), new Vector3d());
        Vector3d max = readVector(tag.getCompound("max"), new Vector3d());
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    private static CompoundTag writeVector(Vector3dc v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x());
        tag.putDouble("y", v.y());
        tag.putDouble("z", v.z());
        return tag;
    }

    private static Vector3d readVector(CompoundTag tag, Vector3d into) {
        return into.set(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }
}
