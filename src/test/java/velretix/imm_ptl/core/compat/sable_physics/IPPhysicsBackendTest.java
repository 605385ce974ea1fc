/*
 * Starts the game without Sable and checks that the backend stays on the stock implementation and
 * reports this exact fallback reason.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

class IPPhysicsBackendTest {
    @Test
    void withoutSableTheStockBackendStaysAndSaysWhy() {
        TestGame.get();
        assertFalse(IPPhysicsBackend.isOwnBackendActive());
        assertEquals("Sable absent is not a supported version (2.0.6)", IPPhysicsBackend.getFallbackReason());
    }
}
