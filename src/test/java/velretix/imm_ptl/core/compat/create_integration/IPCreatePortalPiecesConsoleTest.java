package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static velretix.imm_ptl.core.TestGame.run;

import com.simibubi.create.AllBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalPieceTargets;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * A shaft and a pipe put against a frame lit at the console: the client's worlds get the chunks the
 * player watches, the frame's far side among them, so the pieces find both far cells.
 */
@Tag("sable-create")
class IPCreatePortalPiecesConsoleTest {
    @Test
    void aShaftAndAPipeAgainstALitFrameGetTheirPiecesBeyond() {
        ServerTeleportationManager.of(TestGame.get().server()).forceTeleportPlayer(TestGame.get().player(), Level.OVERWORLD,
            new Vec3(61441.5, 64, 22.5));
        run("/fill 61440 64 16 61443 68 16 minecraft:obsidian", "/fill 61441 65 16 61442 67 16 minecraft:air",
            "/setblock 61441 65 16 minecraft:fire", "/setblock 61441 65 17 create:shaft[axis=z]",
            "/setblock 61442 65 17 create:fluid_pipe[north=true,south=true]", "tick 12");
        Portal portal = TestGame.get().server().overworld().getEntitiesOfClass(Portal.class, new AABB(new BlockPos(61441, 65, 16))).get(0);
        List<Item> items = new ArrayList<>();
        for (int x = 61441; x <= 61442; x++) {
            IPPortalPieceTargets.Piece piece = IPPortalPieceTargets.at(ClientWorldLoader.getWorld(Level.NETHER),
                BlockPos.containing(portal.transformPoint(new Vec3(x + 0.5, 65.5, 16.5))));
            items.add(piece == null ? null : piece.item());
        }
        assertEquals(List.of(AllBlocks.SHAFT.asItem(), AllBlocks.FLUID_PIPE.asItem()), items, "the pieces beyond the shaft and the pipe");
    }
}
