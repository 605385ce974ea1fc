/*
 * Runs the aeronautics commands at the host console and compares their reply lines exactly. The
 * compat command must return the mixin report summary unchanged. Each straddle subcommand answers
 * with one status line giving straddling, the debug outline and the session count. The rope debug
 * command is refused because no rope mod is loaded.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static velretix.imm_ptl.core.TestGame.run;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.IPMixinReport;

/** {@code /ip_aeronautics compat} and {@code straddle ...} typed at the host console, with Sable loaded. */
@Tag("sable")
class IPStraddleCommandSableTest {
    @Test
    void theStraddleCommandSwitchesReportsAndRefusesWhatItCannotDo() {
        // Called only for its effect on the overworld before any command runs; the result is
        // unused.
        TestShips.container(TestGame.get().server().overworld());
        assertEquals(IPMixinReport.summary(), run("/ip_aeronautics compat"));
        assertEquals(List.of("Ship straddling: off, debug outline: off, sessions: 0"), run("/ip_aeronautics straddle off"));
        assertEquals(List.of("Ship straddling: on, debug outline: off, sessions: 0"), run("/ip_aeronautics straddle on"));
        assertEquals(List.of("Ship straddling: on, debug outline: on, sessions: 0"), run("/ip_aeronautics straddle debug on"));
        assertEquals(List.of("Ship straddling: on, debug outline: on, sessions: 0"), run("/ip_aeronautics straddle status"));
        // Turning the debug outline off leaves straddling on.
        assertEquals(List.of("Ship straddling: on, debug outline: off, sessions: 0"), run("/ip_aeronautics straddle debug off"));
        assertEquals(List.of("No rope: no rope mod is loaded"), run("/ip_aeronautics straddle debug rope 0 64 0 1 64 0"));
    }
}
