package velretix.imm_ptl.core.compat.create_integration;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * The game started once with Create loaded (tests tagged create run in a JVM of their own, see
 * mod/pom.xml), and the scenes the Create tests build: portal pairs filled with placeholder blocks.
 */
final class CreateScenes {
    private static MinecraftServer server;

    private CreateScenes() {
    }

    static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                System.setProperty("neoforge.gameDir", Files.createTempDirectory("ip-game").toString());
                server = StandInLauncher.launch(List.of("create", "offroad"), new PrintStream(OutputStream.nullOutputStream())).server();
            } catch (Exception e) {
                throw new IllegalStateException("the game did not start", e);
            }
        }
        return server;
    }

    static ServerLevel overworld() {
        return server().overworld();
    }

    /** Where the Create tests build their near side: the End, out of the sight of the player in the overworld. */
    static ServerLevel end() {
        return server().getLevel(Level.END);
    }

    static ServerLevel nether() {
        return server().getLevel(Level.NETHER);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tickServer();
        }
    }

    /**
     * A 3 x 3 portal, both ways, between the placeholder blocks x = x0 - 1 .. x0 + 1, y = y0 .. y0 + 2
     * at z = near.z in the End and the same at z = far.z in the nether. Its plane runs through
     * the middle of those blocks; a block north of it in one world goes on north of it in the other.
     * Returns the End's portal.
     */
    static Portal portalPair(BlockPos near, BlockPos far) {
        Portal there = portal(end(), near, far, Level.NETHER, 1);
        portal(nether(), far, near, Level.END, -1);
        return there;
    }

    static Portal portal(Level level, BlockPos at, BlockPos to, net.minecraft.resources.ResourceKey<Level> toDimension, int facing) {
        BlockState placeholder = PortalPlaceholderBlock.instance.defaultBlockState()
            .setValue(PortalPlaceholderBlock.AXIS, net.minecraft.core.Direction.Axis.Z);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                level.setBlock(at.offset(dx, dy, 0), placeholder, 2);
            }
        }
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 0.5));
        portal.setOrientation(new Vec3(facing, 0, 0), new Vec3(0, 1, 0));
        portal.setSize(3, 3);
        portal.setDestDim(toDimension);
        portal.setDestination(new Vec3(to.getX() + 0.5, to.getY() + 1.5, to.getZ() + 0.5));
        level.addFreshEntity(portal);
        return portal;
    }
}
