package velretix.imm_ptl.core;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Ships as Sable makes them: a plot of 4 x 4 chunks in plot space (chunk x above 100 000) whose
 * corner block (plotChunkX * 16, 64, 0) the pose puts at the given world position.
 */
public final class TestShips {
    private TestShips() {
    }

    public static ServerSubLevelContainer container(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container != null ? container : new ServerSubLevelContainer(level);
    }

    public static ServerSubLevel ship(ServerLevel level, int plotChunkX, Vec3 position) {
        Pose3d pose = new Pose3d();
        pose.position().set(position.x, position.y, position.z);
        pose.rotationPoint().set(plotChunkX * 16, 64, 0);
        int x = plotChunkX * 16;
        ServerSubLevel ship = new ServerSubLevel(level, UUID.randomUUID(), new ChunkPos(plotChunkX, 0), 4,
            new BoundingBox3d(x, 64, 0, x + 4, 68, 4), pose);
        container(level).addSubLevel(ship);
        return ship;
    }
}
