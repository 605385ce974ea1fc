// Stand-in for Sable's SubLevelTrackingSystem: which players a level's ships are sent to. Each tick
// the players of the level within the tracking range of a ship track it: a new tracker gets the
// ship in full (start tracking, its plot chunks and finalize), one out of range gets stop tracking, and all
// trackers get the tick's snapshot of poses; then the interpolation tick moves on. A ship that leaves
// the level gets stop tracking to all its trackers.
package dev.ryanhcode.sable.sublevel.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.UUID;

import dev.ryanhcode.sable.SableConfig;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlayerChunkSender;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class SubLevelTrackingSystem implements SubLevelObserver {
    private int interpolationTick;

    public int getInterpolationTick() {
        return interpolationTick;
    }

    /** The plot coordinate that names the ship in packets: its plot's lowest chunk, packed. */
    private static long getSubLevelLong(ServerSubLevel subLevel, ServerSubLevelContainer container) {
        return subLevel.plotCoordinate();
    }

    private void sendFullSync(ServerPlayer player, ServerSubLevel subLevel, @Nullable PacketSendListener listener) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        List<PlotChunkHolder> chunks = subLevel.getPlot().getLoadedChunks();
        ChunkPos min = chunks.get(0).getPos();
        player.connection.send(new ClientboundCustomPayloadPacket(new ClientboundStartTrackingSubLevelPacket(
            getSubLevelLong(subLevel, container), subLevel.getUniqueId(), min, (int) Math.round(Math.sqrt(chunks.size())),
            new BoundingBox3d(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1),
            new Pose3d(subLevel.logicalPose()))), listener);
        for (PlotChunkHolder holder : chunks) {
            SubLevelPlayerChunkSender.sendChunk(player.connection::send, subLevel.getPlot().getLightEngine(), holder.getChunk());
        }
        player.connection.send(new ClientboundCustomPayloadPacket(
            new dev.ryanhcode.sable.network.packets.tcp.ClientboundFinalizeSubLevelPacket(getSubLevelLong(subLevel, container))));
    }

    /** A ship that leaves the level is stopped for the players that tracked it. */
    @Override
    public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        ServerSubLevel ship = (ServerSubLevel) subLevel;
        long plot = getSubLevelLong(ship, SubLevelContainer.getContainer(ship.getLevel()));
        for (UUID id : ship.getTrackingPlayers()) {
            if (ship.getLevel().getPlayerByUUID(id) instanceof ServerPlayer player) {
                player.connection.send(new ClientboundCustomPayloadPacket(new ClientboundStopTrackingSubLevelPacket(plot)));
            }
        }
        ship.getTrackingPlayers().clear();
    }

    @Override
    public void tick(SubLevelContainer container) {
        ServerSubLevelContainer server = (ServerSubLevelContainer) container;
        double range = SableConfig.SUB_LEVEL_TRACKING_RANGE.getAsDouble();
        Map<ServerPlayer, List<ClientboundSableSnapshotDualPacket.Entry>> snapshots = new HashMap<>();
        for (ServerSubLevel ship : server.getAllSubLevels()) {
            long plot = getSubLevelLong(ship, server);
            for (ServerPlayer player : server.getLevel().players()) {
                boolean inRange = ship.logicalPose().position().distanceSquared(player.getX(), player.getY(), player.getZ()) < range * range;
                if (inRange && ship.getTrackingPlayers().add(player.getUUID())) {
                    sendFullSync(player, ship, null);
                } else if (!inRange && ship.getTrackingPlayers().remove(player.getUUID())) {
                    player.connection.send(new ClientboundCustomPayloadPacket(new ClientboundStopTrackingSubLevelPacket(plot)));
                }
                if (inRange) {
                    snapshots.computeIfAbsent(player, p -> new ArrayList<>()).add(new ClientboundSableSnapshotDualPacket.Entry(
                        plot, new Pose3d(ship.logicalPose()), new Vector3f(ship.latestLinearVelocity), new Vector3f(ship.latestAngularVelocity)));
                }
            }
            ship.getTrackingPlayers().removeIf(id -> server.getLevel().getPlayerByUUID(id) == null);
            ship.lastNetworkedPose().set(ship.logicalPose());
        }
        snapshots.forEach((player, entries) -> player.connection.send(
            new ClientboundCustomPayloadPacket(new ClientboundSableSnapshotDualPacket(interpolationTick, entries))));
        interpolationTick++;
    }
}
