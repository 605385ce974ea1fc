package velretix.imm_ptl.core.render;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;

/**
 * The scene the portal view tests share: a 4 x 4 portal facing +z, and frames of the game's
 * renderer from a camera the tests place (the camera entity is let go meanwhile).
 */
public final class PortalViewScene {
    private PortalViewScene() {
    }

    /** A 4 x 4 portal at the origin facing +z, leading to the destination, added to the level. */
    public static Portal portal(Level level, Vec3 origin, ResourceKey<Level> dimension, Vec3 destination) {
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(origin);
        portal.setOrientation(new Vec3(1, 0, 0), new Vec3(0, 1, 0));
        portal.setSize(4, 4);
        portal.setDestDim(dimension);
        portal.setDestination(destination);
        level.addFreshEntity(portal);
        return portal;
    }

    /** The portal at (0, 70, 0) in the client's level into the nether at (1000, 70, 0). */
    public static Portal intoTheNether() {
        Minecraft.getInstance().cameraEntity = null;
        return portal(Minecraft.getInstance().level, new Vec3(0, 70, 0), Level.NETHER, new Vec3(1000, 70, 0));
    }

    /** Removes the portal and gives the camera back to the player. */
    public static void tearDown(Portal portal) {
        portal.discard();
        Minecraft.getInstance().cameraEntity = Minecraft.getInstance().player;
    }

    /** One frame from the camera, looking towards -z. */
    public static void frame(Vec3 camera) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameRenderer.getMainCamera().setPosition(camera);
        minecraft.gameRenderer.getMainCamera().setRotation(180, 0);
        minecraft.gameRenderer.render(DeltaTracker.of(1), true);
    }

    /** The level gets the chunks within the radius of the centre chunk. */
    public static void loadChunks(ClientLevel level, int centreX, int centreZ, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                level.getChunkSource().replaceWithPacketData(centreX + x, centreZ + z);
            }
        }
    }
}
