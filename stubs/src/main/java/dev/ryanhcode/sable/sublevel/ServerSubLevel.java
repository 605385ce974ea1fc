// Stand-in for Sable's ServerSubLevel: a ship on the server side.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(ServerLevel level, UUID uniqueId, ChunkPos plotMin, int plotChunks, BoundingBox3dc plotBounds, Pose3dc pose) {
        super(level, uniqueId, plotMin, plotChunks, plotBounds, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }
}
