// Stand-in for Let It Walk's WalkerCopy: rewrites a walker core's saved tag for a copy of its ships.
// Each leg's built joints name two ships ("parent", "child") and a point in each one's plot ("pp",
// "cp" as x, y, z doubles); remapCore renames the ships by the id map and moves each point by its
// ship's plot shift. Feet are world points and are left as they are.
package dev.letitwalk.walker;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public final class WalkerCopy {
    private WalkerCopy() {
    }

    public static void remapCore(CompoundTag core, Function<UUID, Vec3> shiftOf, Function<UUID, UUID> idMap) {
        for (Tag leg : core.getList("legs", Tag.TAG_COMPOUND)) {
            for (Tag joint0 : ((CompoundTag) leg).getCompound("built").getList("joints", Tag.TAG_COMPOUND)) {
                CompoundTag joint = (CompoundTag) joint0;
                for (String[] end : new String[][] {{"parent", "pp"}, {"child", "cp"}}) {
                    UUID ship = joint.getUUID(end[0]);
                    Vec3 shift = shiftOf.apply(ship);
                    joint.putUUID(end[0], idMap.apply(ship));
                    joint.putDouble(end[1] + "x", joint.getDouble(end[1] + "x") + shift.x);
                    joint.putDouble(end[1] + "y", joint.getDouble(end[1] + "y") + shift.y);
                    joint.putDouble(end[1] + "z", joint.getDouble(end[1] + "z") + shift.z);
                }
            }
        }
    }
}
