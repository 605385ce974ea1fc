/*
 * Checks that a player in the overworld who takes a seat standing in the nether is not seated by
 * the call itself. After one server tick, the player must be in the nether and riding that seat.
 * The finally block undoes the ride, removes the seat and returns the player to the overworld.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/** Seats in another level, in the game started with Sable (a JVM of its own, see mod/pom.xml). */
@Tag("sable")
class IPStraddleSeatsSableTest {
    @Test
    void aPlayerTakingASeatInAnotherLevelIsMovedThereAndSeatedOnTheNextTick() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerPlayer player = TestGame.get().player();
        // The player is first put in the overworld, so it starts in a level other than the seat's.
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        Entity seat = EntityType.BLOCK_DISPLAY.create(nether);
        seat.moveTo(2000.5, 70, 2000.5);
        nether.addFreshEntity(seat);
        try {
            // The call returns false because the seat is in another level. Moving and seating the
            // player is left to the tick that follows.
            assertFalse(player.startRiding(seat, true));
            server.tickServer();

            assertSame(nether, player.level());
            assertSame(seat, player.getVehicle());
        } finally {
            // The player gets off before the seat is discarded, and is then sent back to the spot
            // it started from.
            player.stopRiding();
            seat.discard();
            ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        }
    }
}
