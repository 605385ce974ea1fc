// Stand-in for Interactive Foliage's GPU renderer: per client level it keeps the chunks it read,
// the sections and blocks it was told changed and how many frames it drew; deactivate drops the
// state of the client's current level. It draws nothing.
package net.karto.mc2.mc2_interactivefoliage.gpu;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class GpuFoliageRenderer {
    private static final Map<ClientLevel, State> STATES = new WeakHashMap<>();

    private GpuFoliageRenderer() {
    }

    /** What the renderer holds for one level. */
    public static final class State {
        public final Set<ChunkPos> chunks = new HashSet<>();
        public int updates;
        public int draws;
    }

    public static State stateOf(ClientLevel level) {
        return STATES.computeIfAbsent(level, l -> new State());
    }

    public static boolean isActiveIn(ClientLevel level) {
        return STATES.containsKey(level);
    }

    private static void deactivate(Minecraft client) {
        STATES.remove(client.level);
    }

    public static void draw(Vec3 camera, Frustum frustum, Matrix4f modelView, Matrix4f projection) {
        stateOf(Minecraft.getInstance().level).draws++;
    }

    public static void discoverChunk(ClientLevel level, LevelChunk chunk) {
        stateOf(level).chunks.add(chunk.getPos());
    }

    public static void forgetChunk(ClientLevel level, LevelChunk chunk) {
        stateOf(level).chunks.remove(chunk.getPos());
    }

    public static void onSectionAsked(int x, int y, int z) {
        stateOf(Minecraft.getInstance().level).updates++;
    }

    public static void onLightChanged(int x, int y, int z) {
        stateOf(Minecraft.getInstance().level).updates++;
    }

    public static void onBlockUpdated(BlockPos pos, BlockState state) {
        stateOf(Minecraft.getInstance().level).updates++;
    }

    public static void onBlockChanged(BlockPos pos) {
        stateOf(Minecraft.getInstance().level).updates++;
    }
}
