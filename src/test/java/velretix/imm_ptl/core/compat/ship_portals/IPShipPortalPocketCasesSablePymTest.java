/*
 * Runs portal cases against held builds and pocket cases, both through direct calls on test ships
 * and through the console commands. A held build is made by passing a ship to Detached.adopt. The
 * tests then check that frames on a held build do not light, and that packing a ship or putting a
 * held build away removes its portals. Portal lists are taken before the action, so the same
 * entity objects can be checked for removal afterwards.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velretix.imm_ptl.core.TestGame.run;

import com.misterblusky9.pym.api.Detached;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestMob;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;
import velretix.imm_ptl.core.portal.Portal;

/** Portals against Create: Pocket Sized's held builds and cases, in the game started with Sable, Pym and Pocket Sized. */
@Tag("sable-pym")
class IPShipPortalPocketCasesSablePymTest {
    @Test
    void aFrameOnAHeldBuildStaysUnlitWhileOneOnAnotherShipLights() {
        ServerLevel overworld = TestGame.get().server().overworld();
        // Ship portals are on with no range limit, so only the held state tells the two ships
        // apart.
        IPShipPortals.setMode(IPGlobal.ShipPortalMode.unlimited);
        TestShips.ship(overworld, 100_060, new Vec3(600, 70, 40));
        ServerSubLevel held = TestShips.ship(overworld, 100_070, new Vec3(700, 70, 40));
        Detached.adopt(held);

        // The plain ship lights into two portals, while the adopted one gives an empty list.
        assertEquals(2, TestShips.litFrame(overworld, 100_060 * 16).size());
        assertTrue(TestShips.litFrame(overworld, 100_070 * 16).isEmpty());
    }

    @Test
    void aShipPackedIntoACaseShattersItsPortalsAndUnpacksWithItsEntities() {
        ServerLevel overworld = TestGame.get().server().overworld();
        run("/ip_aeronautics shipportals on", "/fill 410 64 410 413 68 410 minecraft:obsidian", "/fill 411 65 410 412 67 410 minecraft:air",
            "/fill 408 63 408 415 63 412 minecraft:stone", "/ip_aeronautics debug assemble-solid 408 63 408 415 68 412",
            "/ip_aeronautics debug light 411 65 410");
        // Taken before packing, so the lit pair can still be checked once the ship is gone.
        List<Portal> portals = overworld.getEntitiesOfClass(Portal.class, new AABB(400, 60, 400, 420, 75, 420));
        TestMob mob = new TestMob(TestMob.TYPE, overworld);
        // The mob stands on the stone deck, inside the assembled box from 408 to 415, so it is
        // packed with the ship.
        mob.setPos(409.5, 64, 409.5);
        overworld.addFreshEntity(mob);

        assertTrue(run("/ip_aeronautics debug pocket 411 64 410").get(0).endsWith(" packed into 1 pocket:pocket_case"));
        assertEquals(2, portals.size());
        // Every portal of the lit pair is removed by the pack.
        assertTrue(portals.stream().allMatch(Portal::isRemoved));
        assertEquals(List.of("Unpacked at 430, 63, 430: SUCCESS"), run("/ip_aeronautics debug unpocket 430 63 430"));
        // The box around 430, 63, 430 finds the mob again once the case is unpacked there.
        assertEquals(1, overworld.getEntitiesOfClass(TestMob.class, new AABB(426, 64, 426, 435, 66, 435)).size());
    }

    @Test
    void aHeldBuildPutAwayShattersItsPortalsAsAHeldBuildAndIsNoLongerOne() {
        ServerLevel overworld = TestGame.get().server().overworld();
        ServerSubLevel held = Detached.adopt(TestShips.ship(overworld, 100_080, new Vec3(800, 70, 40)));
        // The wand portal is placed at x 801 to 803, y 71, z 42, near where the held build was
        // made at 800, 70, 40.
        run("/ip_aeronautics debug wand 801 71 42 803 71 42 801 73 42 minecraft:the_nether 0 90 0 2 90 0 0 92 0");
        List<Portal> portals = overworld.getEntitiesOfClass(Portal.class, new AABB(795, 65, 35, 810, 80, 50));
        // The log is captured so the reason given for the put-away can be checked below.
        String log = TestGame.logOf(() -> run("/ip_aeronautics debug pocket 801 71 42"));

        assertEquals(2, portals.size());
        assertTrue(portals.stream().allMatch(Portal::isRemoved));
        // The log names the held-build reason, so the put-away was handled as a held build rather
        // than as a packed ship.
        assertTrue(log.contains(": " + IPShipPortalPocketCases.HELD_BUILD), log);
        // Once put away, the ship's id no longer counts as detached.
        assertFalse(IPPymCompat.isDetachedId(held.getUniqueId()));
    }
}
