/*
 * Runs a minimal vertex shader and a minimal fragment shader through Flywheel's `Compilation` and
 * compares the source `GlCompat` emits. The vertex `main` holds the model-matrix and `gl_Position`
 * lines that the injected code is anchored on. The fragment must come back unchanged, character
 * for character.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.GlCompat;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Flywheel's vertex programs, as Flywheel compiles them, clip their parts at the portal plane and
 * at a straddling ship's plane; other stages are left alone.
 */
@Tag("create")
class IPFlywheelPortalClipTest {
    @Test
    void flywheelVertexProgramsWriteThePortalAndShipClipDistances() {
        CreateScenes.server();
        String vertex = "void _flw_main(in vec4 v) {\n}\nvoid main() {\n"
            + "    _flw_modelMatrix = _flw_modelMatrixUniform;\n"
            + "    gl_Position = flw_viewProjection * flw_vertexPos;\n}\n";
        String source = GlCompat.source(new Compilation().compile(vertex)).toString();
        assertTrue(source.contains("uniform vec4 " + IPFlywheelPortalClip.UNIFORM + ";"));
        // Distance 0 measures the camera-relative position against the portal equation. Distance 1
        // measures the unshifted vertex position against the ship's plane.
        assertTrue(source.contains("gl_Position = flw_viewProjection * flw_vertexPos;\n"
            + "    gl_ClipDistance[0] = dot(flw_vertexPos.xyz - flw_cameraPos, iportal_ClippingEquation.xyz)"
            + " + iportal_ClippingEquation.w;\n"
            + "    gl_ClipDistance[1] = dot(flw_vertexPos.xyz, ipa_shipClip.xyz) + ipa_shipClip.w;"), source);
        // `ipa_shipClip` is loaded from the straddle uniform right after the model-matrix
        // assignment.
        assertTrue(source.contains("_flw_modelMatrix = _flw_modelMatrixUniform;\n    ipa_shipClip = "
            + IPFlywheelStraddleClip.UNIFORM + ";"), source);

        String fragment = "void main() {\n    fragColor = vec4(1.0);\n}\n";
        assertEquals(fragment, GlCompat.source(new Compilation().compile(fragment)).toString());
    }
}
