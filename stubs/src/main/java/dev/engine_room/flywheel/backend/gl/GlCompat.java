// Stand-in for Flywheel's GlCompat: hands a shader's source to GL; kept per shader here (no GL).
package dev.engine_room.flywheel.backend.gl;

import java.util.HashMap;
import java.util.Map;

public final class GlCompat {
    private static final Map<Integer, CharSequence> SOURCES = new HashMap<>();

    private GlCompat() {
    }

    public static void safeShaderSource(int shader, CharSequence source) {
        SOURCES.put(shader, source);
    }

    public static CharSequence source(int shader) {
        return SOURCES.get(shader);
    }
}
