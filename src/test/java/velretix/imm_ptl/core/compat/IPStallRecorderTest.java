/*
 * Checks that the stall recorder thread, found by name among all live threads, is absent after the
 * game starts and present once init runs with the debug property set. The property is cleared in
 * finally so later tests in the same JVM run without it.
 */
package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

class IPStallRecorderTest {
    private static boolean recorderRuns() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("IP stall recorder"));
    }

    @Test
    void theRecorderStartsOnlyUnderItsSwitch() {
        // The game starts the recorder's init with the switch off and a release version.
        TestGame.get();
        assertFalse(recorderRuns());

        System.setProperty("ip_aeronautics.debug.stalls", "true");
        try {
            IPStallRecorder.init();
        } finally {
            System.clearProperty("ip_aeronautics.debug.stalls");
        }
        assertTrue(recorderRuns());
    }
}
