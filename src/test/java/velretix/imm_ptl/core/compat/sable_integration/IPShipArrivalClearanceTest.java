package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;

class IPShipArrivalClearanceTest {
    private final ServerLevel level = TestGame.get().server().overworld();

    @Test
    void aShipArrivesAtTheFirstPlaceAlongTheExitWhereItsBlocksMeetNothing() {
        // A ship of two blocks side by side along x; a stone block where its second block would go.
        level.setBlock(new BlockPos(2001, 100, 2000), Blocks.STONE.defaultBlockState(), 3);
        IPShipArrivalClearance.Shape shape = new IPShipArrivalClearance.Shape(
            List.of(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0)), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1));
        Vec3 target = new Vec3(2000, 100, 2000);
        AABB hull = new AABB(0, 0, 0, 2, 1, 1);
        Vec3 out = new Vec3(0, 0, 1);
        UUID id = UUID.randomUUID();

        assertEquals(new Vec3(2000, 100, 2001), IPShipArrivalClearance.findClearPosition(level, id, hull, Vec3.ZERO, shape, target, null, out, List.of(), List.of()));
        // Turned a quarter about y, its second block goes to -z and the target is clear.
        Quaterniond quarter = new Quaterniond().rotateY(Math.PI / 2);
        assertEquals(target, IPShipArrivalClearance.findClearPosition(level, id, hull, Vec3.ZERO, shape, target, quarter, out, List.of(), List.of()));
        // The whole hull, when the blocks are unknown, is tested the same way.
        assertEquals(new Vec3(2000, 100, 2001), IPShipArrivalClearance.findClearPosition(level, id, hull, Vec3.ZERO, null, target, null, out, List.of(), List.of()));
        // Another ship's hull over the whole way leaves no room.
        AABB otherShip = new AABB(1990, 90, 1990, 2010, 110, 2030);
        assertNull(IPShipArrivalClearance.findClearPosition(level, id, hull, Vec3.ZERO, shape, target, quarter, out, List.of(), List.of(otherShip)));
    }
}
