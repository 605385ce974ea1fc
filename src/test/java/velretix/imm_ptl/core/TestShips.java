package velretix.imm_ptl.core;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.nether_portal.NetherPortalEntity;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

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

    /**
     * An obsidian frame around the 2 x 3 opening x..x+1, y 65..67 at z 2 (a ship's plot, or the
     * world), lit at its bottom left; the nether portals lit there (the lit one, then its flipped twin).
     */
    public static List<NetherPortalEntity> litFrame(ServerLevel level, int x) {
        for (int y = 65; y <= 67; y++) {
            level.setBlockAndUpdate(new BlockPos(x - 1, y, 2), Blocks.OBSIDIAN.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(x + 2, y, 2), Blocks.OBSIDIAN.defaultBlockState());
        }
        for (int dx = 0; dx <= 1; dx++) {
            level.setBlockAndUpdate(new BlockPos(x + dx, 64, 2), Blocks.OBSIDIAN.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(x + dx, 68, 2), Blocks.OBSIDIAN.defaultBlockState());
        }
        BlockPos fire = new BlockPos(x, 65, 2);
        level.setBlockAndUpdate(fire, BaseFireBlock.getState(level, fire));
        return level.getEntitiesOfClass(NetherPortalEntity.class, AABB.INFINITE, p -> p.blockPortalShape.anchor.equals(fire));
    }

    /** A demo walker built at the console ("x y z facing", the code's own debug command); its ship's id. */
    public static UUID walker(String where) {
        String built = TestGame.run("/ip_aeronautics straddle debug walker quadruped " + where).get(0);
        return UUID.fromString(built.split(" on ship ")[1].split(" ")[0]);
    }

    /**
     * At the console: an obsidian frame at z 16 around the opening x+1..x+width, y 65..67, lit,
     * straddling switched on or off, and a demo walker built at where, driven 20 ticks; its ship's id.
     */
    public static UUID walkerThroughLitFrame(int x, int width, boolean straddle, String where) {
        TestGame.run("/fill " + x + " 64 16 " + (x + width + 1) + " 68 16 minecraft:obsidian",
            "/fill " + (x + 1) + " 65 16 " + (x + width) + " 67 16 minecraft:air",
            "/setblock " + (x + 1) + " 65 16 minecraft:fire", "/ip_aeronautics straddle " + (straddle ? "on" : "off"));
        UUID id = walker(where);
        TestGame.run("tick 4", "/ip_aeronautics straddle debug walkerdrive 1", "tick 20");
        return id;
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

    /**
     * A one-block ship in the home world whose client copy begins a straddle session through a
     * portal at (0.5, 80.5, -1.5) into the other world, out at (200, 80.5, 0) turned by the rotation.
     */
    public static ClientSubLevel clientStraddle(ClientLevel home, ResourceKey<Level> into, int plotChunkX, DQuaternion rotation) {
        int plotX = plotChunkX * 16;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotX, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(home, UUID.randomUUID(), new ChunkPos(plotChunkX, 0), 4,
            new BoundingBox3d(plotX, 64, 0, plotX + 1, 65, 1), pose);
        new ClientSubLevelContainer(home).addSubLevel(ship);
        McRemoteProcedureCall.tellClientToInvoke(TestGame.get().player(),
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            ship.getUniqueId(), home.dimension(), UUID.randomUUID(), into, new Vec3(0.5, 80.5, -1.5),
            new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0, new Vec3(200, 80.5, 0),
            rotation, 1.0);
        return ship;
    }

    /**
     * A 4-block ship whose plot corner stands at (0, 80, -2) in the client's level, once the client
     * joined, whose client session begins through a portal at (2, 82, 0) facing +z into the nether,
     * out at (200, 82, 0).
     */
    public static ClientSubLevel clientShipInSession(int plotChunkX) {
        ServerPlayer player = TestGame.get().player();
        Minecraft.getInstance().joinLocalServer(player);
        ClientLevel level = Minecraft.getInstance().level;
        Pose3d pose = new Pose3d();
        pose.position().set(0, 80, -2);
        pose.rotationPoint().set(plotChunkX * 16, 64, 0);
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new ChunkPos(plotChunkX, 0), 4,
            new BoundingBox3d(plotChunkX * 16, 64, 0, plotChunkX * 16 + 4, 68, 4), pose);
        new ClientSubLevelContainer(level).addSubLevel(ship);
        McRemoteProcedureCall.tellClientToInvoke(player,
            "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.begin",
            ship.getUniqueId(), level.dimension(), UUID.randomUUID(), Level.NETHER, new Vec3(2, 82, 0),
            new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2.0, 2.0, new Vec3(200, 82, 0),
            DQuaternion.identity, 1.0);
        return ship;
    }

    /**
     * A 4 x 4 x 4 stone ship in the plot of the slot, its corner at (4000, 100, z), and an 8 x 8
     * portal across the x axis at (4010, 102, z + 2), leading to (600, 80, z + 2) in the destination.
     */
    public static Portal shipBeforePortal(ServerLevel level, int slot, int z, ResourceKey<Level> destination) {
        container(level.getServer().getLevel(Level.NETHER));
        int plotChunk = (25_001 + slot) * 4;
        for (BlockPos pos : BlockPos.betweenClosed(plotChunk * 16, 64, 0, plotChunk * 16 + 3, 67, 3)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ship(level, plotChunk, new Vec3(4000, 100, z));
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(4010, 102, z + 2));
        portal.setOrientation(new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        portal.setSize(8, 8);
        portal.setDestDim(destination);
        portal.setDestination(new Vec3(600, 80, z + 2));
        level.addFreshEntity(portal);
        return portal;
    }
}
