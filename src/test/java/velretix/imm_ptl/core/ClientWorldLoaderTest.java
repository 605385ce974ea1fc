/*
 * Checks that after joining, the client holds a world and renderer for another dimension, with the
 * same world returned on each lookup. It also checks that withSwitchedWorld swaps the client's
 * level and renderer for the task but keeps the player's level, and restores all of them even when
 * the task throws.
 */
package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * The client's worlds after the player joined: one world with its renderer per dimension, and code
 * run as if the client were in another of them.
 */
class ClientWorldLoaderTest {
    @Test
    void aSwitchedWorldIsTheClientsWorldUntilTheTaskEnds() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinLocalServer(TestGame.get().player());
        ClientLevel home = minecraft.level;
        LevelRenderer homeRenderer = minecraft.levelRenderer;
        // Picks a dimension other than the home one: the end when home is the nether, else the
        // nether.
        ResourceKey<Level> elsewhere = home.dimension() == Level.NETHER ? Level.END : Level.NETHER;
        ClientLevel other = ClientWorldLoader.getWorld(elsewhere);
        assertNotNull(other);
        assertSame(other, ClientWorldLoader.getWorld(elsewhere));
        LevelRenderer otherRenderer = ClientWorldLoader.getWorldRenderer(elsewhere);
        assertNotSame(homeRenderer, otherRenderer);

        // The task throws on purpose, so the checks after it show the switch is undone on failure;
        // assertThrows also shows the task's exception reaches the caller.
        assertThrows(IllegalStateException.class, () -> ClientWorldLoader.withSwitchedWorld(other, () -> {
            assertSame(other, minecraft.level);
            assertSame(otherRenderer, minecraft.levelRenderer);
            assertSame(home, minecraft.player.level());
            assertTrue(ClientWorldLoader.getIsWorldSwitched());
            throw new IllegalStateException("the task failed");
        }));
        assertSame(home, minecraft.level);
        assertSame(homeRenderer, minecraft.levelRenderer);
        assertSame(home, minecraft.player.level());
        assertFalse(ClientWorldLoader.getIsWorldSwitched());
    }
}
