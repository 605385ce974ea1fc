/*
 * Runs /portal subcommands through TestGame.run as console input and inspects the portals they
 * leave. The first two tests fill an obsidian frame, clear its 2 x 3 inside, set fire in it so a
 * portal forms, and then /tp the player in front of it. That way the command acts on the portal
 * the player looks at. The stack test reads both server and client global portal storage and
 * clears all four storages in finally, so later tests start without the connectors.
 */
package velretix.imm_ptl.core.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static velretix.imm_ptl.core.TestGame.run;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;

/** /portal typed at the host's console. */
class PortalCommandTest {
    @Test
    void theNbtGivenIsMergedIntoThePortalThePlayerLooksAt() {
        // The frame covers x 500..503 and y 64..68 at z 516, and the cleared x 501..502, y 65..67
        // is the opening.
        run("/fill 500 64 516 503 68 516 minecraft:obsidian", "/fill 501 65 516 502 67 516 minecraft:air",
            "/setblock 501 65 516 minecraft:fire", "/tp 501.5 64 512.5 0 0");
        // The portal is fetched before the command runs, so the assertions below see the command's
        // change on this same object.
        Portal portal = PortalCommand.getPlayerPointingPortal(TestGame.get().player(), false);
        run("/portal set_portal_nbt {scale: 2.0d, teleportChangesScale: true}");
        assertEquals(2, portal.getScale());
        assertTrue(portal.isTeleportChangesScale());
    }

    @Test
    void eachSideSetsTheFaceItSees() {
        // From z 620.5 with yaw 180 the player faces -z and sets destinationY 75 on the face seen;
        // from z 612.5 with yaw 0 the opposite face gets 50.
        run("/fill 600 64 616 603 68 616 minecraft:obsidian", "/fill 601 65 616 602 67 616 minecraft:air",
            "/setblock 601 65 616 minecraft:fire", "/tp 601.5 64 620.5 180 0", "/portal set_portal_nbt {destinationY:75.0d}",
            "/tp 601.5 64 612.5 0 0", "/portal set_portal_nbt {destinationY:50.0d}");
        // The box covers the frame's block layer at z 616, where both faces of the lit portal sit.
        List<Portal> faces = TestGame.get().server().overworld().getEntitiesOfClass(Portal.class, new AABB(600, 64, 616, 604, 69, 617));
        assertEquals(2, faces.size());
        for (Portal face : faces) {
            // A face whose normal points +z is the one met from z 620.5, so it must carry 75 and
            // the other 50.
            assertEquals(face.getNormal().z > 0 ? 75 : 50, face.getDestPos().y, "facing " + face.getNormal());
        }
    }

    @Test
    void stackingConnectsTheUpperFloorToTheLowerCeilingOnBothSides() {
        ServerLevel overworld = TestGame.get().server().overworld();
        ServerLevel nether = TestGame.get().server().getLevel(Level.NETHER);
        ClientLevel clientNether = ClientWorldLoader.getWorld(Level.NETHER);
        try {
            // The command's output is the single line below, naming the overworld floor at -64 and
            // the nether ceiling at 320.
            assertEquals(List.of("Stacked minecraft:overworld on minecraft:the_nether: its floor at y -64.0 leads to the ceiling at y 320.0"),
                run("/portal stack minecraft:overworld minecraft:the_nether", "tick"));
            Portal floor = VerticalConnectingPortal.getConnectingPortal(overworld, VerticalConnectingPortal.ConnectorType.floor);
            // A point one block below the floor, y -65, comes out one block below the ceiling, y
            // 319, with x and z unchanged.
            assertEquals(new Vec3(1000, 319, -7), floor.transformPoint(new Vec3(1000, -65, -7)));
            Portal ceiling = GlobalPortalStorage.getGlobalPortals(clientNether).get(0);
            assertInstanceOf(VerticalConnectingPortal.class, ceiling);
            assertEquals(clientNether, ceiling.level());
            // The client nether's ceiling portal maps y 321, one above the ceiling, to -63, one
            // above the overworld floor.
            assertEquals(new Vec3(3, -63, 4), ceiling.transformPoint(new Vec3(3, 321, 4)));
        } finally {
            GlobalPortalStorage.get(overworld).data.clear();
            GlobalPortalStorage.get(nether).data.clear();
            GlobalPortalStorage.get(ClientWorldLoader.getWorld(Level.OVERWORLD)).data.clear();
            GlobalPortalStorage.get(clientNether).data.clear();
        }
    }
}
