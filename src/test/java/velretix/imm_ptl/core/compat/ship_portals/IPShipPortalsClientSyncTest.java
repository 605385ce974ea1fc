package velretix.imm_ptl.core.compat.ship_portals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.render.PortalViewScene;
import velretix.q_misc_util.my_util.DQuaternion;

/** A client portal's sync that drops its ship mount puts its cluster back where its geometry says. */
class IPShipPortalsClientSyncTest {
    @Test
    void aClientSyncThatDropsTheShipMountRectifiesTheClientCluster() {
        TestGame.get();
        var level = Minecraft.getInstance().level;
        Portal portal = PortalViewScene.portal(level, new Vec3(0, 90, 300), Level.NETHER, new Vec3(0, 90, 300));
        // The flipped partner stands where the ship's animation last left it, apart from its portal.
        Portal flipped = PortalViewScene.portal(level, new Vec3(5, 90, 300), Level.NETHER, new Vec3(0, 90, 300));
        // The partner is known by id, as the server saves it, and the client's tick resolves it.
        PortalExtension.get(portal).flippedPortalId = flipped.getUUID();
        CompoundTag unmounted = new CompoundTag();
        portal.save(unmounted);
        level.tickEntities();
        portal.animation.thisSideAnimations.add(
            new IPShipPortalDriver(level.dimension(), UUID.randomUUID(), Vec3.ZERO, Vec3.ZERO, DQuaternion.identity));
        try {
            portal.load(unmounted);
            assertEquals(portal.getOriginPos(), flipped.getOriginPos());
        } finally {
            portal.discard();
            flipped.discard();
        }
    }
}
