/*
 * Tests for a Create carriage whose copies stand in two worlds at a portal. They check that the
 * driver's controls and pending input move to the copy in the driver's world, that a rider whose
 * seat crosses the plane is moved onto the copy beyond, that a control press reaches a copy
 * through a portal only when the driver is near it, and that each copy's crossing data keeps its
 * own side of the plane. Each test builds its scene with CreateScenes helpers and advances the
 * game with CreateScenes.tick, so the assertions read state after those ticks. The carriage and
 * copy helpers let several entities in different levels share one carriage.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsInputPacket;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsStopControllingPacket;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;
import java.util.Optional;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.compat.mixin_create.IPControlsContextAccessor;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * A carriage standing on both sides of a portal: the driver's controls follow the driver onto the
 * copy in its world, and each copy keeps its own side of the portal's plane.
 */
@Tag("create")
class IPCreateTrainsTest {
    /**
     * Builds a carriage on a fresh train and an empty graph; its bogey's two travelling points
     * have no edge and position 0, which is enough to attach copies to but not to run on track.
     */
    private static Carriage carriage() {
        Train train = new Train(Component.literal("Express"), new TrackGraph());
        return new Carriage(train, 0, new CarriageBogey(new TravellingPoint(null, 0), new TravellingPoint(null, 0)), null);
    }

    /**
     * Spawns a carriage entity at pos in level and attaches it to the carriage's entry for that
     * level, so two calls in two levels give two copies of one carriage.
     */
    private static CarriageContraptionEntity copy(Carriage carriage, ServerLevel level, Vec3 pos) {
        CarriageContraptionEntity copy = new CarriageContraptionEntity(CarriageContraptionEntity.TYPE, level);
        copy.setPos(pos);
        level.addFreshEntity(copy);
        carriage.getDimensional(level).attach(copy);
        return copy;
    }

    @Test
    void theControlsFollowTheDriverOntoTheCopyInItsWorld() {
        Carriage carriage = carriage();
        CarriageContraptionEntity left = copy(carriage, CreateScenes.end(), new Vec3(200, 64, 15));
        CarriageContraptionEntity reached = copy(carriage, CreateScenes.nether(), new Vec3(200, 64, -25));
        ServerPlayer driver = new ServerPlayer(CreateScenes.server(), CreateScenes.nether(), "Driver");
        driver.moveTo(200, 65, -24);
        CreateScenes.server().getPlayerList().placeNewPlayer(driver);
        left.setControllingPlayer(driver.getUUID());
        // The press is recorded in the End against the left copy, while the driver stands in the
        // nether one block from the reached copy.
        ControlsServerHandler.receivePressed(CreateScenes.end(), left, BlockPos.ZERO, driver.getUUID(), List.of(1), true);

        // One server tick must move the input entry: the End's map ends empty and the nether's map
        // holds a context whose entity is the reached copy.
        CreateScenes.tick(1);
        assertTrue(ControlsServerHandler.receivedInputs.get(CreateScenes.end()).isEmpty());
        Object held = ControlsServerHandler.receivedInputs.get(CreateScenes.nether()).get(driver.getUUID());
        assertSame(reached, ((IPControlsContextAccessor) held).ip_getEntity());
        assertEquals(Optional.of(driver.getUUID()), reached.getControllingPlayer());
        assertEquals(Optional.empty(), left.getControllingPlayer());

        // The copy driven from afar goes: its driver moves on to the copy left, nobody lets go.
        left.setControllingPlayer(driver.getUUID());
        // The left copy is given the driver again, then discarded; the reached copy keeps him and
        // no packet goes to the driver.
        left.discard();
        assertEquals(Optional.of(driver.getUUID()), reached.getControllingPlayer());
        assertTrue(CatnipServices.NETWORK.sentTo(driver).isEmpty());
        // The last copy goes: the driver lets go and, being in that world, is told.
        reached.discard();
        // Discarding the last copy sends exactly one stop packet, and the list is compared whole,
        // so any extra packet fails the test.
        assertEquals(List.of(ControlsStopControllingPacket.INSTANCE), CatnipServices.NETWORK.sentTo(driver));
    }

    /**
     * The rider seated on a carriage in the End at x whose seat is past a portal into the nether
     * (its plane at z 10.5); the carriage's copy in the nether.
     */
    private static CarriageContraptionEntity seatedPastThePlane(int x, ServerPlayer rider) {
        // Each copy's seat is at (0, 0, -4) from its contraption's origin. On the near copy at z
        // 12 that puts the seat near z 8, past the plane at z 10.5.
        CreateScenes.portalPair(new BlockPos(x, 64, 10), new BlockPos(x, 64, -20));
        Carriage carriage = carriage();
        CarriageContraptionEntity near = copy(carriage, CreateScenes.end(), new Vec3(x + 0.5, 64, 12));
        CarriageContraptionEntity far = copy(carriage, CreateScenes.nether(), new Vec3(x + 0.5, 64, -18));
        // The pivots are the graph nodes at the portal tracks' faces on each side, as in the last
        // test below.
        carriage.getDimensional(CreateScenes.end()).pivot = new TrackNodeLocation(new Vec3(x + 0.5, 64, 11)).in(Level.END);
        carriage.getDimensional(CreateScenes.nether()).pivot = new TrackNodeLocation(new Vec3(x + 0.5, 64, -20)).in(Level.NETHER);
        for (CarriageContraptionEntity shown : List.of(near, far)) {
            shown.setContraption(new CarriageContraption());
            shown.getContraption().getSeats().add(new BlockPos(0, 0, -4));
        }
        // The rider is seated and positioned on the near copy only; the far copy is returned empty
        // so callers can check that he ends up on it.
        near.addSittingPassenger(rider, 0);
        near.positionRider(rider);
        return far;
    }

    /** A rider whose seat passes the plane goes through the portal onto the seat on the copy beyond, on the server's tick. */
    @Test
    void aRiderWhoseSeatPassesThePlaneSitsOnTheCopyBeyond() {
        ServerPlayer rider = new ServerPlayer(CreateScenes.server(), CreateScenes.end(), "Rider");
        CreateScenes.server().getPlayerList().placeNewPlayer(rider);
        CarriageContraptionEntity far = seatedPastThePlane(260, rider);

        CreateScenes.tick(1);
        assertSame(CreateScenes.nether(), rider.level());
        assertSame(far, rider.getVehicle());
        // The exact position is asserted, so a change to the seat offset or to the portal's
        // transform shows up here.
        assertEquals(new Vec3(261, 64.35, -21.5), rider.position());
    }

    /** The host's player carried so: three game ticks on, his client is in its nether where the server has him, on the copy there. */
    @Test
    void theRidersClientFollowsHimIntoTheNetherOntoTheCopyBeyond() {
        // Takes the first listed player as the host's own, and sends him to x 3000 in the End, far
        // from the x 140 to 300 used by the other scenes.
        ServerPlayer dev = CreateScenes.server().getPlayerList().getPlayers().get(0);
        ServerTeleportationManager.of(CreateScenes.server()).forceTeleportPlayer(dev, Level.END, new Vec3(3000.5, 64, 12));
        CarriageContraptionEntity far = seatedPastThePlane(3000, dev);
        try {
            // Each round runs one server tick and then one client tick, so the client sees what
            // the server has just sent.
            for (int i = 0; i < 3; i++) {
                CreateScenes.tick(1);
                Minecraft.getInstance().runTick(true);
            }
            LocalPlayer client = Minecraft.getInstance().player;
            assertEquals(Level.NETHER, client.level().dimension());
            assertEquals(dev.position(), client.position());
            // Compares UUIDs because client and server hold different entity objects; a missing
            // vehicle gives null and fails the test.
            assertEquals(far.getUUID(), client.getVehicle() == null ? null : client.getVehicle().getUUID());
        } finally {
            // The finally block dismounts him, then returns him to the overworld at (0.5, 64,
            // 0.5), so tests sharing this player start there even when an assertion fails.
            dev.stopRiding();
            ServerTeleportationManager.of(CreateScenes.server()).forceTeleportPlayer(dev, Level.OVERWORLD, new Vec3(0.5, 64, 0.5));
        }
    }

    @Test
    void aDriverReachesTheControlsOfTheCopyBeyondThePortal() {
        CreateScenes.portalPair(new BlockPos(240, 64, 10), new BlockPos(240, 64, -20));
        CarriageContraptionEntity beyond = copy(carriage(), CreateScenes.end(), new Vec3(240.5, 64, 14));
        // The driver stands in the nether two blocks past the portal at z -20, while the packet
        // names an End entity by its id.
        ServerPlayer driver = new ServerPlayer(CreateScenes.server(), CreateScenes.nether(), "Reacher");
        driver.moveTo(240.5, 64, -22);
        CreateScenes.server().getPlayerList().placeNewPlayer(driver);

        new ControlsInputPacket(List.of(2), true, beyond.getId(), BlockPos.ZERO, false).handle(driver);
        assertTrue(ControlsServerHandler.receivedInputs.get(CreateScenes.end()).containsKey(driver.getUUID()));
        // Far from any portal the same press reaches nothing.
        ControlsServerHandler.receivedInputs.get(CreateScenes.end()).clear();
        // At x 300.5 the driver is 60 blocks from the portal at x 240, and the same packet is not
        // recorded.
        driver.moveTo(300.5, 64, -22);
        new ControlsInputPacket(List.of(2), true, beyond.getId(), BlockPos.ZERO, false).handle(driver);
        assertFalse(ControlsServerHandler.receivedInputs.get(CreateScenes.end()).containsKey(driver.getUUID()));
    }

    @Test
    void eachCopyOfACarriageAcrossAPortalKeepsItsSideOfThePlane() {
        Portal portal = CreateScenes.portalPair(new BlockPos(220, 64, 10), new BlockPos(220, 64, -20));
        Carriage carriage = carriage();
        CarriageContraptionEntity near = copy(carriage, CreateScenes.end(), new Vec3(220.5, 64, 12));
        CarriageContraptionEntity far = copy(carriage, CreateScenes.nether(), new Vec3(220.5, 64, -22));
        // The graph nodes at the portal tracks' faces on both sides.
        carriage.getDimensional(CreateScenes.end()).pivot = new TrackNodeLocation(new Vec3(220.5, 64, 11)).in(Level.END);
        carriage.getDimensional(CreateScenes.nether()).pivot = new TrackNodeLocation(new Vec3(220.5, 64, -20)).in(Level.NETHER);

        // The crossing for the End copy is found from the entity and its dimensional entry with
        // its pivot; it must name the portal pair's End portal and the nether as the other side.
        IPCreateCarriageCrossing.Crossing here = IPCreateCarriageCrossing.of(near, carriage.getDimensional(CreateScenes.end()));
        assertSame(portal, here.portal());
        assertEquals(Level.NETHER, here.otherKey());
        // The kept point lies on the plane at z 10.5, half a block past the portal block at z 10.
        // The normal (0, 0, 1) points toward the copy at z 12.
        assertEquals(new Vec3(220.5, 65.5, 10.5), here.keepPoint());
        assertEquals(new Vec3(0, 0, 1), here.keepNormal());
        // Beyond means the far side of the normal: z 9 is past the plane, while z 12 is on the
        // kept side.
        assertTrue(here.isBeyond(new Vec3(220.5, 65, 9)));
        assertFalse(here.isBeyond(new Vec3(220.5, 65, 12)));

        // The nether copy's normal is flipped to (0, 0, -1), so its own position at z -22 counts
        // as kept, not beyond.
        IPCreateCarriageCrossing.Crossing there = IPCreateCarriageCrossing.of(far, carriage.getDimensional(CreateScenes.nether()));
        assertEquals(Level.END, there.otherKey());
        assertEquals(new Vec3(0, 0, -1), there.keepNormal());
        assertFalse(there.isBeyond(new Vec3(220.5, 65, -22)));
    }
}
