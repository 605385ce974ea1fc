/*
 * Lights frames in the plain overworld and checks two behaviours of the portal pairs. Two frames
 * lit ten blocks apart must both keep their portals through 60 server ticks, even though their
 * nether sides would meet. Breaking one side of a pair must remove the other side at once and
 * leave no placeholder blocks in its opening.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

class NetherPortalGenerationTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();

    @Test
    void twoFramesLitTenBlocksApartKeepBothPairsWhoseNetherSidesWouldMeet() {
        NetherPortalEntity first = TestShips.litFrame(overworld, 40_000).get(0);
        NetherPortalEntity second = TestShips.litFrame(overworld, 40_010).get(0);
        // Sixty ticks give the server time to act on the overlapping nether sides before removal
        // is checked.
        for (int i = 0; i < 60; i++) {
            server.tickServer();
        }
        assertFalse(first.isRemoved());
        assertFalse(second.isRemoved());
    }

    @Test
    void breakingOneSideClearsTheOpeningOfTheOtherAtOnce() {
        NetherPortalEntity lit = TestShips.litFrame(overworld, 41_000).get(0);
        // The far side of the pair, read through the lit portal's extension.
        NetherPortalEntity far = (NetherPortalEntity) PortalExtension.get(lit).reversePortal;
        // The far side is checked right after the break call, with no tick in between, so its
        // removal has to happen inside that call.
        lit.breakPortalNow();
        assertTrue(far.isRemoved());
        // Every cell of the far frame's opening must have lost its placeholder block, not only the
        // portal entity.
        assertTrue(far.blockPortalShape.area.stream()
            .noneMatch(cell -> far.level().getBlockState(cell).getBlock() == PortalPlaceholderBlock.instance));
    }
}
