/*
 * Checks that IPRopePacketLevel.run runs its action with the player in minecraft.level, here
 * swapped to another dimension, and that the player is back in home afterwards.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;

class IPRopePacketLevelTest {
    @Test
    void aRopePacketForTheClientsCurrentLevelRunsWithThePlayerInIt() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel home = minecraft.level;
        // This picks a dimension other than the home one: the End when home is the nether, else
        // the nether.
        ClientLevel packetLevel = ClientWorldLoader.getWorld(home.dimension() == Level.NETHER ? Level.END : Level.NETHER);
        // A one-element array lets the lambda record the player's level.
        Level[] seen = new Level[1];
        minecraft.level = packetLevel;
        try {
            IPRopePacketLevel.run(() -> seen[0] = minecraft.player.level());
        } finally {
            // minecraft.level is restored even if run throws.
            minecraft.level = home;
        }
        assertSame(packetLevel, seen[0]);
        assertSame(home, minecraft.player.level());
    }
}
