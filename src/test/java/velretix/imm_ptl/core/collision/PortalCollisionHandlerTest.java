/*
 * Checks that the player's standing-pose fit test ignores wall blocks lying behind a portal the
 * player can pass through. standHalfInThePortal builds a stone wall, places a portal on its face
 * and puts the player 0.1 block into it, ticking once before the check. fitsStanding then calls
 * the private Player check by reflection. Each test sets the portal field, and removePortal
 * discards it afterwards.
 */
package velretix.imm_ptl.core.collision;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

class PortalCollisionHandlerTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerPlayer player = TestGame.get().player();
    private final ServerLevel overworld = server.overworld();
    private Portal portal;

    /** A stone wall at x 0 with a portal on its face into the open nether; the player steps halfway in. */
    private void standHalfInThePortal(boolean teleportable) {
        // A 3 x 3 wall at x 0 for y 200..202 and z -1..1; a player at x -0.1 is 0.6 wide, so the
        // box spans x -0.4 to 0.2 and reaches 0.2 into the stone.
        for (int y = 200; y <= 202; y++) {
            for (int z = -1; z <= 1; z++) {
                overworld.setBlock(new BlockPos(0, y, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        portal = new Portal(Portal.ENTITY_TYPE, overworld);
        // A centre of 201.5 with height 3 spans y 200..203, and width 2 along z spans z -0.5..1.5,
        // covering the player's box.
        portal.setOriginPos(new Vec3(0, 201.5, 0.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(0, 150, 0));
        // With teleportable false, the same layout shows the wall blocking the pose.
        portal.setTeleportable(teleportable);
        overworld.addFreshEntity(portal);
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(-0.1, 200, 0.5));
        server.tickServer();
    }

    @AfterEach
    void removePortal() {
        portal.discard();
    }

    private boolean fitsStanding() throws Exception {
        // The check is private in Player, so it is looked up by name and made accessible.
        Method check = Player.class.getDeclaredMethod("canPlayerFitWithinBlocksAndEntitiesWhen", Pose.class);
        check.setAccessible(true);
        return (boolean) check.invoke(player, Pose.STANDING);
    }

    @Test
    void thePoseFitsWhenThePartInTheWallIsBehindAPortal() throws Exception {
        standHalfInThePortal(true);
        assertTrue(fitsStanding());
    }

    @Test
    void withoutAPortalToPassThePoseHitsTheWall() throws Exception {
        standHalfInThePortal(false);
        assertFalse(fitsStanding());
    }
}
