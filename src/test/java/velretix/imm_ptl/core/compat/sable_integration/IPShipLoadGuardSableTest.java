package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

/** The check of other mods' hooks into Sable's ship loading, in the game started with Sable. */
@Tag("sable")
class IPShipLoadGuardSableTest {
    @Test
    void aStartedServerLogsWhichOtherModsHookSablesShipLoading() {
        String log = TestGame.logOf(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(TestGame.get().server())));
        assertTrue(log.contains("other mods' mixins checked for Sable's ship loading (ServerLevelPlot 0, SubLevelSerializer 0): 0 hook it"), log);
    }
}
