// Stand-in for Sable's Rapier3D: the Java side of Sable's Rapier library. Sable's native library is
// not rebuilt: loading it (from the static initialiser, as Sable does) loads nothing, a scene is a
// handle per level and a step moves nothing. Mixins may load another library in its place
// (loadLibrary).
package dev.ryanhcode.sable.physics.impl.rapier;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class Rapier3D {
    private static final Map<ServerLevel, Long> SCENES = new WeakHashMap<>();
    private static long nextScene = 1;

    static {
        loadLibrary();
    }

    private Rapier3D() {
    }

    /** Loads Sable's native library. */
    public static void loadLibrary() {
    }

    /** Makes the level's scene and returns its handle. */
    public static synchronized long createScene(ServerLevel level) {
        return SCENES.computeIfAbsent(level, l -> nextScene++);
    }

    /** The level's scene handle; throws IllegalStateException when it has none yet. */
    public static synchronized long getSceneHandle(ServerLevel level) {
        Long scene = SCENES.get(level);
        if (scene == null) {
            throw new IllegalStateException("no Rapier scene for " + level.dimension().location());
        }
        return scene;
    }

    /** Steps the scene's world by the time step. */
    public static void step(long scene, double timeStep) {
    }
}
