/*
 * Checks how a Sable ship crosses a portal in one step on the shared running server. Each test
 * builds its ship in a plot slot of its own and at coordinates of its own, because the world and
 * its ships persist from one test to the next. The portal tests place a ship and a portal, move
 * the ship into the portal, tick the server, and then check which level's container holds the ship
 * and what state it arrived in. The crash tests skip the tick. They write the teleport journal,
 * remove the ship by hand, and call replayPending as the next start would. The last test checks
 * that a ragdoll's ship stays put and that the ragdoll guard cancels a ragdoll start.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.leo.sableplayerragdoll.api.PlayerlessDespawnRule;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollStartEvent;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Ships crossing portals in one step, with straddling switched off, in the game started with Sable
 * (a JVM of its own, see mod/pom.xml): the ship tick runs on every server tick from the common entry.
 */
@Tag("sable")
class IPShipPortalTraversalSableTest {
    /**
     * One server is shared by every test in this JVM, so any block, ship or portal a test leaves
     * behind is still there for the tests after it.
     */
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel overworld = server.overworld();
    private final ServerLevel nether = server.getLevel(Level.NETHER);

    /** A 4-block stone cube ship whose corner block stands at x, 100, z, and a portal 10 blocks along +x into the nether, turning a quarter. */
    private ServerSubLevel shipBeforePortal(int slot, int x, int z) {
        // A scaling of 1 keeps the ship's size, so the Pym guard checked by the scale-2 test below
        // does not stop the crossing.
        return shipBeforePortal(slot, x, z, 1);
    }

    private ServerSubLevel shipBeforePortal(int slot, int x, int z, double scaling) {
        // Straddling is switched off so the ship crosses whole in one step instead of standing
        // across both sides.
        IPStraddle.setEnabled(server, false);
        // The nether's container is looked up before any ship has to land there, as the crash test
        // below also does.
        TestShips.container(nether);
        // Each slot is 4 chunks past the one before it, so the plots never overlap. For example,
        // slot 30 gives chunk (25,001 + 30) × 4 = 100,124, which starts at block x 1,601,984.
        int plotChunk = (25_001 + slot) * 4;
        // Fills a 4 × 4 × 4 cube at y 64 to 67 and z 0 to 3. Its 64 blocks are the mass the
        // arrival assertions expect.
        for (BlockPos pos : BlockPos.betweenClosed(plotChunk * 16, 64, 0, plotChunk * 16 + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(x, 100, z));
        // The axes (0,0,1) and (0,1,0) put the portal plane across z and y, so the way through is
        // along +x. The 8 × 8 size around (x + 10, 102, z + 2) covers z − 2 to z + 6 and y 98 to
        // 106, which holds the whole ship.
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(x + 10, 102, z + 2));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(8, 8);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(500, 80, z));
        // A quarter turn about y on the way through, so the ship should arrive turned by 90
        // degrees.
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        portal.setScaling(scaling);
        overworld.addFreshEntity(portal);
        // The velocity along +x tells the crossing code that the ship is heading into the portal
        // rather than away from it.
        ship.latestLinearVelocity.set(6, 0, 0);
        // The first four ticks let the new ship and portal be picked up before anything moves.
        tick(4);
        // Moving the corner from x to x + 6 puts the ship at x + 6 to x + 10. Its front face is
        // then on the plane at x + 10.
        ship.logicalPose().position().x += 6;
        // The crossing itself happens during these ticks.
        tick(4);
        return ship;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    @Test
    void aShipMovingIntoAPortalCrossesInOneStepTurnedWithItsBlocksAndRiderAndAtRest() {
        // Something stands on the deck of the ship when it moves into the portal.
        Entity rider = EntityType.BLOCK_DISPLAY.create(overworld);
        // The ship's deck is at y 104. x 3008 lies outside the ship at first, but inside it once
        // the ship has jumped to 3006 to 3010, so the rider is on the deck when the ship reaches
        // the portal.
        rider.moveTo(3008, 104, 3002);
        overworld.addFreshEntity(rider);
        ServerSubLevel ship = shipBeforePortal(30, 3000, 3000);
        UUID id = ship.getUniqueId();

        assertNull(TestShips.container(overworld).getSubLevel(id));
        ServerSubLevel arrived = (ServerSubLevel) TestShips.container(nether).getSubLevel(id);
        assertNotNull(arrived);
        // Compared within 1e-9, because the orientation is built from doubles.
        assertTrue(new Quaterniond(arrived.logicalPose().orientation()).equals(new Quaterniond().rotateY(Math.toRadians(90)), 1e-9));
        // A velocity of zero is what "at rest" means for the ship after it arrives.
        assertEquals(new Vector3d(), arrived.latestLinearVelocity);
        assertEquals(64, arrived.getMassTracker().getMass());
        // Turned a quarter, the way through (+x) leads out along -z: the whole ship lies past the
        // destination plane z = 3000, by the destination.
        assertTrue(arrived.boundingBox().maxZ() <= 3000, "arrived at " + arrived.boundingBox());
        // assertEquals with a delta of 2 holds for minX + 2 anywhere in 498 to 502, so minX may be
        // from 496 to 500, near the destination x of 500.
        assertEquals(500, arrived.boundingBox().minX() + 2, 2);
        // The rider came along, on the ship's deck.
        assertNull(overworld.getEntity(rider.getUUID()));
        // The rider must exist in the nether and stand at or above the ship's top face, allowing
        // 1e-6 for rounding.
        assertTrue(nether.getEntity(rider.getUUID()) != null && arrived.boundingBox().maxY() <= nether.getEntity(rider.getUUID()).getY() + 1e-6);
    }

    @Test
    void aShipWithNoRoomOnTheFarSideIsPushedBack() {
        // Solid stone fills 40 × 50 × 80 blocks around the destination (500, 80, 5000), leaving no
        // room for the ship.
        for (BlockPos pos : BlockPos.betweenClosed(480, 60, 4960, 520, 110, 5040)) {
            nether.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        ServerSubLevel ship = shipBeforePortal(31, 3000, 5000);
        ServerSubLevelContainer container = TestShips.container(overworld);

        // assertSame shows that the very same object is still in the overworld container, not a
        // copy of it.
        assertSame(ship, container.getSubLevel(ship.getUniqueId()));
        // Only the sign of x is checked. It must point back, away from the portal.
        assertTrue(ship.latestLinearVelocity.x < 0, "pushed back toward -x: " + ship.latestLinearVelocity);
    }

    @Test
    void withoutPymAPortalThatChangesScaleIsNoWayForShips() {
        // The Pym guard: a portal of scale 2 takes only ships Pym can resize; without Pym the ship
        // moving into it is neither moved nor pushed back.
        ServerSubLevel ship = shipBeforePortal(33, 3000, 8000, 2);

        assertSame(ship, TestShips.container(overworld).getSubLevel(ship.getUniqueId()));
        assertNull(TestShips.container(nether).getSubLevel(ship.getUniqueId()));
        // The velocity is still exactly the (6, 0, 0) set before the move, so no push-back was
        // applied.
        assertEquals(new Vector3d(6, 0, 0), ship.latestLinearVelocity);
    }

    @Test
    void aMoveWhoseDestinationCannotBeLoadedStaysInTheJournal() {
        // This test builds the ship itself, in slot 34, because it needs no portal.
        int plotChunk = (25_001 + 34) * 4;
        for (BlockPos pos : BlockPos.betweenClosed(plotChunk * 16, 64, 0, plotChunk * 16 + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(3000, 100, 9000));
        // The move names a dimension this server does not have, and the game stops mid-move.
        IPShipTeleportJournal.write(server, ship.getUniqueId(), Level.OVERWORLD.location(), ResourceLocation.parse("ip_test:gone"),
            overworld.getMinBuildHeight(), SubLevelSerializer.toData(ship, List.of()));
        // Removing the ship here leaves it only in the journal, as a stop in mid-move would.
        TestShips.container(overworld).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);

        IPShipTeleportJournal.replayPending(server);
        // computeIfAbsent returns the journal the server already holds under this name. The
        // factory is used only if no journal exists yet.
        IPShipTeleportJournal journal = overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(IPShipTeleportJournal::new, (tag, registries) -> null, null), "ip_aeronautics_ship_journal");
        // Not loaded anywhere, and its record kept for the next start.
        assertTrue(journal.save(new CompoundTag(), null).getCompound("ships").contains(ship.getUniqueId().toString()));
        assertNull(TestShips.container(nether).getSubLevel(ship.getUniqueId()));
        assertNull(TestShips.container(overworld).getSubLevel(ship.getUniqueId()));
        // Deletes the kept record so that later replays in this JVM do not pick it up again.
        IPShipTeleportJournal.delete(server, ship.getUniqueId());
    }

    @Test
    void aShipLeftMidMoveByACrashIsLoadedIntoItsDestinationAtTheNextStart() {
        // The destination container is looked up before the replay loads the ship into it.
        TestShips.container(nether);
        int plotChunk = (25_001 + 32) * 4;
        for (BlockPos pos : BlockPos.betweenClosed(plotChunk * 16, 64, 0, plotChunk * 16 + 3, 67, 3)) {
            overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerSubLevel ship = TestShips.ship(overworld, plotChunk, new Vec3(3000, 100, 6000));
        // The move writes the journal, then removes the ship from its source; the game stops there.
        IPShipTeleportJournal.write(server, ship.getUniqueId(), Level.OVERWORLD.location(), Level.NETHER.location(),
            overworld.getMinBuildHeight(), SubLevelSerializer.toData(ship, List.of()));
        // At this point the ship exists only as the serialized data in the journal.
        TestShips.container(overworld).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);

        IPShipTeleportJournal.replayPending(server);
        ServerSubLevel loaded = (ServerSubLevel) TestShips.container(nether).getSubLevel(ship.getUniqueId());
        assertNotNull(loaded);
        // A mass of 64 shows that all of the cube's blocks came back from the serialized data.
        assertEquals(64, loaded.getMassTracker().getMass());
        // Its record went with the load: a second start loads nothing more.
        TestShips.container(nether).removeSubLevel(loaded, SubLevelRemovalReason.REMOVED);
        // The second replay stands for a second start. Finding nothing in the nether afterwards
        // shows that the load deleted the record.
        IPShipTeleportJournal.replayPending(server);
        assertNull(TestShips.container(nether).getSubLevel(ship.getUniqueId()));
    }

    @Test
    void aRagdollNeverCrossesAndNoRagdollStartsForAPlayerMidCrossing() {
        IPStraddle.setEnabled(server, false);
        // PlayerlessDespawnRule.never() keeps the ragdoll alive for the whole test.
        RagdollAPI.Session ragdoll = RagdollAPI.spawnPlayerless(overworld, new Vec3(3000.5, 100.5, 7000.5), 0, Vec3.ZERO, PlayerlessDespawnRule.never());
        Portal portal = new Portal(Portal.ENTITY_TYPE, overworld);
        // The 4 × 4 portal at x 3004 is just ahead of the ragdoll at 3000.5.
        portal.setOriginPos(new Vec3(3004, 101, 7000.5));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(4, 4);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(700, 80, 7000));
        overworld.addFreshEntity(portal);
        tick(4);
        // Moves the ragdoll's ship 3 blocks toward the portal plane, in the same way the ship
        // tests move their ship.
        ragdoll.ship().logicalPose().position().x += 3;
        tick(4);
        // The same ship object is still in the overworld, so the ragdoll did not cross.
        assertSame(ragdoll.ship(), TestShips.container(overworld).getSubLevel(ragdoll.ship().getUniqueId()));

        ServerPlayer player = TestGame.get().player();
        // Marks the player as mid-crossing from the current tick, which is when the guard should
        // refuse ragdolls.
        IPShipRagdollGuard.suppressFor(player.getUUID(), server.getTickCount());
        // The guard cancels the start event itself, so post returns it with isCanceled set.
        assertTrue(NeoForge.EVENT_BUS.post(new RagdollStartEvent(player)).isCanceled());
    }
}
