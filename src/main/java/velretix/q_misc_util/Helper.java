/*
 * Small shared helpers: logging through slf4j, and storing a Vec3 in a CompoundTag as three
 * doubles under the key with X, Y and Z appended, so it reads back bit for bit.
 */
package velretix.q_misc_util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Helper {
    private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);
    
    private Helper() {
    }
    
    /**
     * Logs the message at info level.
     */
    public static void log(Object message) {
        LOGGER.info(String.valueOf(message));
    }
    
    /**
     * Reads the vector putVec3d stored under the key; missing components read as 0.
     */
    public static Vec3 getVec3d(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }
    
    /**
     * Stores the vector as the doubles keyX, keyY and keyZ.
     */
    public static void putVec3d(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }
}
