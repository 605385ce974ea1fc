/*
 * Finds fluid lying in the lowest block layer of a dimension whose floor portal leads down, and
 * draws each such block as a short falling column of fluid faces in the dimension below. A
 * client-tick handler rescans every few ticks and fills COLUMNS and UPPER_OF keyed by the lower
 * dimension, and it also keeps stackFloors and marks bottom chunk sections dirty when that set
 * changes. A render-stage handler later reads those maps each frame, keeps only the columns whose
 * source section is in range and built, and draws them. Without a shader pack it rebuilds a
 * translucent mesh every frame and draws it with the upper world's lightmap and saved fog. With a
 * shader pack it draws a cached opaque mesh that is rebuilt only when the column list changes or
 * the camera moves.
 */
package velretix.imm_ptl.peripheral.dim_stack;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fStack;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;
import velretix.imm_ptl.core.compat.sodium_compatibility.SodiumInterface;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;
import velretix.imm_ptl.core.render.context_management.DimensionRenderHelper;

/**
 * Column-shaped fluid effect for dimension stacking.
 * <p>
 * Fluid resting on the bottom layer of an upper dimension is drawn as a falling column
 * below the connecting floor portal, in the lower dimension. The column's sides are
 * textured and tinted like the fluid and fade out over {@link #FADE_LENGTH} blocks,
 * ending early where the lower world has a block or fluid in the way.
 * <p>
 * Without a shader pack the columns are rebuilt every frame with fading alpha and drawn
 * with the upper world's lightmap and fog. With a shader pack the columns are built into
 * a cached vertex buffer, opaque, and dissolve cell by cell instead of fading
 * (see {@link IPIrisCompat#beginFluid}).
 */
public final class IPStackFallColumns {
    
    /**
     * Longest column in blocks and also the most segments a column can have. Alpha and dissolve
     * density reach zero at this depth.
     */
    private static final int FADE_LENGTH = 8;
    
    /**
     * Upper bound on the scan radius in chunks. The actual radius is the smaller of this and the
     * render distance.
     */
    private static final int MAX_CHUNK_RADIUS = 12;
    /**
     * Client ticks between rescans.
     */
    private static final int SCAN_INTERVAL = 10;
    /**
     * Cap on columns collected for one lower dimension in one scan. Once it is reached, scanning
     * stops and the partial list is stored.
     */
    private static final int MAX_COLUMNS = 4096;
    /**
     * Horizontal strips per block of column height in the shader-pack mesh, each with its own
     * dissolve level.
     */
    private static final int PACK_BANDS_PER_BLOCK = 8;
    /**
     * Cells across a face's width within one strip. Each cell is kept or dropped on its own.
     */
    private static final int PACK_CELLS = 8;
    // How far the camera may move before the shader-pack mesh is sorted again.
    private static final double PACK_RESORT_DISTANCE = 2.0;
    
    // Keeps the column faces just inside the block, off the neighbouring faces.
    private static final double INSET = 0.001;
    
    /**
     * The order here fixes the meaning of bit k in the side masks, the index into normals and
     * shades, and the face drawn between corners k and k+1.
     */
    private static final Direction[] SIDES = {
        Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };
    
    /**
     * One falling column, fully resolved at scan time so that rendering needs no world lookups.
     * Arrays indexed per segment have FADE_LENGTH entries, but only the first segments entries are
     * filled.
     */
    private record Column(
        Vec3[] corners, // Inset corners of the top face in the lower world, same order as SIDES
        Vec3 down, // Unit vector downward in the lower world
        int segments,
        int[] light, // Per segment, of the block in the lower world
        int[] sideMasks, // Per segment, bit per SIDES entry: show this face
        Vec3[] normals, // Per side, outward
        Direction[] shadeDirections, // Per side, the axis-aligned neighbour it faces
        int tint,
        TextureAtlasSprite sprite,
        AABB bounds,
        long seed, // The source block position, seeds the dissolve pattern
        int upperLight, // One light for the whole column, taken at the source in the upper world
        float[] upperShades, // Per SIDES entry: the block shade of that face in the upper world
        FluidState fluid,
        BlockPos lowerPos, // In the lower world, just below the column's top
        BlockPos upperPos // In the upper world, the source block
    ) {
    }
    
    // Keyed by the lower dimension the columns are drawn in.
    private static final Map<ResourceKey<Level>, List<Column>> COLUMNS = new HashMap<>();
    /**
     * Counts down once per tick. It starts at zero, so the first tick inside an initialized world
     * scans at once.
     */
    private static int ticksToScan;
    // Dimensions whose floor connector leads downward. Replaced whole because render
    // code reads it.
    private static volatile Set<ResourceKey<Level>> stackFloors = Set.of();
    // Lower dimension to the upper dimension its columns come from.
    private static final Map<ResourceKey<Level>, ResourceKey<Level>> UPPER_OF = new HashMap<>();
    
    // Fog captured while rendering a dimension, applied when its columns are drawn below it.
    private record Fog(float start, float end, FogShape shape, float[] color) {
        /**
         * Sets all four fog parameters at once. A saved fog can therefore replace the current one
         * completely and later be swapped back.
         */
        void apply() {
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
            RenderSystem.setShaderFogShape(shape);
            RenderSystem.setShaderFogColor(color[0], color[1], color[2], color[3]);
        }
    }
    
    /**
     * Keyed by the upper dimension whose fog was captured. Only filled when no shader pack is in
     * use.
     */
    private static final Map<ResourceKey<Level>, Fog> FOGS = new HashMap<>();
    
    // Built once and redrawn until the columns change or the camera moves too far.
    private static final class PackMesh {
        /**
         * Created once on the first non-empty build and then re-uploaded on every rebuild. It is
         * closed only when the player leaves the world.
         */
        private VertexBuffer buffer;
        /**
         * The list the mesh was built from. It is compared with equals, and records holding arrays
         * compare those arrays by reference, so the fresh records from each rescan always count as
         * changed.
         */
        private List<Column> columns;
        /**
         * Block corner subtracted from every vertex, which keeps stored coordinates small.
         */
        private Vec3 origin;
        /**
         * Camera position at the last sort. Null until the first build, which forces that build.
         */
        private Vec3 sortedFrom;
        /**
         * True when the last build produced no vertices. Drawing is then skipped and the old
         * buffer is left in place.
         */
        private boolean empty;
        
        /**
         * Safe to call more than once, because the buffer reference is cleared after closing.
         */
        private void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
        }
    }
    
    // Keyed by the lower dimension, like the columns.
    private static final Map<ResourceKey<Level>, PackMesh> PACK_MESHES = new HashMap<>();
    // One buffer reused for every build.
    private static ByteBufferBuilder bytes;
    
    private IPStackFallColumns() {
    }
    
    /**
     * Registers the tick and render-stage handlers. Nothing in this class runs until this is
     * called.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tick());
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPStackFallColumns::onStage);
    }
    
    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Also closes the GPU buffers of cached meshes so they are not leaked across worlds.
        if (mc.player == null || mc.level == null) {
            // Out of a world: drop everything captured for the old session.
            stackFloors = Set.of();
            UPPER_OF.clear();
            COLUMNS.clear();
            PACK_MESHES.values().forEach(PackMesh::close);
            PACK_MESHES.clear();
            return;
        }
        if (!ClientWorldLoader.getIsInitialized()) {
            return;
        }
        // With SCAN_INTERVAL at 10, this returns on nine ticks and scans on the tenth.
        if (--ticksToScan > 0) {
            return;
        }
        ticksToScan = SCAN_INTERVAL;
        
        // Both maps are cleared before the scan. A dimension that no longer has columns therefore
        // loses its entry instead of keeping stale ones.
        COLUMNS.clear();
        UPPER_OF.clear();
        updateStackFloors(mc);
        ClientLevel playerLevel = mc.level;
        Vec3 playerPos = mc.player.getEyePosition();
        // Vertical reach in blocks. For example, a render distance of 12 chunks gives 192, and a
        // floor or ceiling further away than that is not scanned.
        double limit = mc.options.getEffectiveRenderDistance() * 16.0;
        int check = Math.min(MAX_CHUNK_RADIUS, mc.options.getEffectiveRenderDistance());
        
        // Columns hanging from our own floor into the world below.
        Portal own = connector(playerLevel, VerticalConnectingPortal.ConnectorType.floor);
        // The player stands in the upper world. Columns are collected for the lower world that is
        // seen through this floor.
        if (own != null && playerPos.y - own.getOriginPos().y < limit) {
            scan(own, playerPos, check);
        }
        
        // Columns hanging from the floor of the world above into ours.
        Portal ceil = connector(playerLevel, VerticalConnectingPortal.ConnectorType.ceil);
        // The player stands in the lower world. The upper world is reached through the ceiling,
        // and only its floor portal that leads back into the player's dimension is scanned.
        if (ceil != null && ceil.getOriginPos().y - playerPos.y < limit) {
            ClientLevel under = ClientWorldLoader.getOptionalWorld(ceil.getDestDim());
            Portal under2 = under != null
                ? connector(under, VerticalConnectingPortal.ConnectorType.floor)
                : null;
            if (under2 != null && under2.getDestDim() == playerLevel.dimension()) {
                // The player's position is carried into the upper world, so the chunk window
                // centres on the matching spot above.
                scan(under2, ceil.transformPoint(playerPos), check);
            }
        }
    }
    
    /**
     * True only for the lowest buildable y of a dimension in stackFloors. The volatile set is read
     * once per call, so callers always see a complete set.
     */
    public static boolean hidesBottomFace(Level level, int y) {
        return y == level.getMinBuildHeight() && stackFloors.contains(level.dimension());
    }
    
    // Recomputes which dimensions have a downward floor connector and marks the bottom
    // sections around the player dirty in every dimension whose state changed.
    private static void updateStackFloors(Minecraft mc) {
        Set<ResourceKey<Level>> now = new HashSet<>();
        for (ClientLevel level : ClientWorldLoader.getClientWorlds()) {
            Portal floor = connector(level, VerticalConnectingPortal.ConnectorType.floor);
            if (floor == null) {
                continue;
            }
            // Carries local downward through the portal's rotation to give the direction of the
            // fall in the destination.
            Vec3 normal = floor.transformLocalVecNonScale(new Vec3(0, -1, 0));
            // Only a floor whose destination still lies downward.
            if (normal.y < 0) {
                now.add(level.dimension());
            }
        }
        Set<ResourceKey<Level>> before = stackFloors;
        // An unchanged set needs no section rebuilds, so it returns early.
        if (now.equals(before)) {
            return;
        }
        // Swap the finished set in whole.
        stackFloors = Set.copyOf(now);
        // Dimensions present in only one of the two sets.
        Set<ResourceKey<Level>> changed = new HashSet<>(now);
        changed.addAll(before);
        // Keeps the symmetric difference. For example, now {A, B} and before {B, C} leave {A, C}.
        changed.removeIf(dimension -> now.contains(dimension) && before.contains(dimension));
        // One chunk wider than the render distance. The player's block coordinates are shifted by
        // four to give chunk coordinates.
        int radius = mc.options.getEffectiveRenderDistance() + 1;
        int playerX = mc.player.getBlockX() >> 4;
        int playerZ = mc.player.getBlockZ() >> 4;
        for (ResourceKey<Level> dimension : changed) {
            ClientLevel level = ClientWorldLoader.getOptionalWorld(dimension);
            if (level == null) {
                continue;
            }
            LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(dimension);
            // Section y index of the lowest section. Only that section's mesh depends on
            // hidesBottomFace, so only it is marked dirty.
            int sections = level.getMinSection();
            for (int x = playerX - radius; x <= playerX + radius; x++) {
                for (int z = playerZ - radius; z <= playerZ + radius; z++) {
                    renderer.setSectionDirty(x, sections, z);
                }
            }
        }
    }
    
    // The first vertical connecting portal of the world facing up (floor) or down (ceil).
    private static Portal connector(ClientLevel level, VerticalConnectingPortal.ConnectorType type) {
        // Returns the first match in storage order. A floor connector faces up, and a ceiling
        // connector faces down.
        for (Portal p : GlobalPortalStorage.getGlobalPortals(level)) {
            if (p instanceof VerticalConnectingPortal
                && (type == VerticalConnectingPortal.ConnectorType.floor
                ? p.getNormal().y > 0 : p.getNormal().y < 0)) {
                return p;
            }
        }
        return null;
    }
    
    // Collects the columns of fluid in the bottom block layer of the floor's world, within
    // maxChunks chunks of the given position.
    private static void scan(Portal floor, Vec3 playerPos, int maxChunks) {
        // Direction of the fall in the lower world. A portal that does not lead downward yields no
        // columns.
        Vec3 down = floor.transformLocalVecNonScale(new Vec3(0, -1, 0));
        if (down.y >= 0) {
            return;
        }
        
        ClientLevel upper = (ClientLevel) floor.level();
        ClientLevel lower = ClientWorldLoader.getOptionalWorld(floor.getDestDim());
        if (lower == null) {
            return;
        }
        
        // The column tops sit at the lowest buildable y of the upper world.
        int topY = McHelper.getMinY(upper);
        int centreChunkX = (int) Math.floor(playerPos.x) >> 4;
        int centreChunkZ = (int) Math.floor(playerPos.z) >> 4;
        
        List<Column> columns = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Covers a square of (2 * maxChunks + 1) squared chunks. For example, a radius of 12 gives
        // 625 chunks.
        for (int chunkX = centreChunkX - maxChunks; chunkX <= centreChunkX + maxChunks; chunkX++) {
            for (int chunkZ = centreChunkZ - maxChunks; chunkZ <= centreChunkZ + maxChunks; chunkZ++) {
                // Passing false returns only chunks that are already loaded and gives null
                // otherwise, so scanning never loads chunks.
                LevelChunk chunk = upper.getChunkSource().getChunk(chunkX, chunkZ, false);
                if (chunk == null) {
                    continue;
                }
                // Only the bottom section can hold a column's top.
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(topY));
                // Cheap skips before the per-block loop. maybeHas only rules sections out, so a
                // true answer still needs the per-block test below.
                if (section.hasOnlyAir()
                    || !section.maybeHas(bs -> !bs.getFluidState().isEmpty()))
                {
                    continue;
                }
                // Local y within the section. For example, a minimum y of -64 gives -64 & 15 = 0.
                int y = topY & 15;
                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        BlockState state = section.getBlockState(localX, y, localZ);
                        // Requires a liquid block, so fluid held inside another block, such as a
                        // waterlogged one, does not start a column.
                        if (state.getBlock() instanceof LiquidBlock
                            && !state.getFluidState().isEmpty())
                        {
                            pos.set((chunkX << 4) + localX, topY, (chunkZ << 4) + localZ);
                            // The position is copied to an immutable value because the column
                            // keeps it and the mutable one is reused.
                            Column column = column(upper, lower, floor, down, pos.immutable(), state.getFluidState());
                            if (column != null) {
                                columns.add(column);
                                // When the cap is hit, the list so far is stored and the rest of
                                // the area is skipped.
                                if (columns.size() >= MAX_COLUMNS) {
                                    COLUMNS.put(lower.dimension(), columns);
                                    UPPER_OF.put(lower.dimension(), upper.dimension());
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // An empty result stores nothing. onStage then finds no entry and draws nothing for that
        // dimension.
        if (!columns.isEmpty()) {
            COLUMNS.put(lower.dimension(), columns);
            UPPER_OF.put(lower.dimension(), upper.dimension());
        }
    }
    
    private static Column column(
        ClientLevel upper, ClientLevel lower, Portal floor,
        Vec3 down, BlockPos pos, FluidState fluid
    ) {
        // Only sides whose neighbour in the upper world is not the same fluid.
        int visible = 0;
        // Sets bit k when the upper-world neighbour in SIDES[k] holds a different fluid or none.
        // For example, a pool's north edge block sets only bit 0.
        for (int sideIndex = 0; sideIndex < 4; sideIndex++) {
            if (!upper.getFluidState(pos.relative(SIDES[sideIndex])).getType().isSame(fluid.getType())) {
                visible |= 1 << sideIndex;
            }
        }
        if (visible == 0) {
            return null; // Buried inside a pool
        }
        
        // The face is pulled in by INSET on every side, so a one-block face spans from 0.001 to
        // 0.999.
        double lowX = pos.getX() + INSET;
        double highX = pos.getX() + 1 - INSET;
        double lowZ = pos.getZ() + INSET;
        double highZ = pos.getZ() + 1 - INSET;
        // Corners run north-west, north-east, south-east, south-west in upper coordinates. The
        // pair k, k+1 then bounds the face of SIDES[k]: north, east, south, west.
        Vec3[] corners = {
            floor.transformPoint(new Vec3(lowX, pos.getY(), lowZ)),
            floor.transformPoint(new Vec3(highX, pos.getY(), lowZ)),
            floor.transformPoint(new Vec3(highX, pos.getY(), highZ)),
            floor.transformPoint(new Vec3(lowX, pos.getY(), highZ))
        };
        // Midpoint of the diagonal, which is the column's axis in the lower world.
        Vec3 centre = corners[0].add(corners[2]).scale(0.5);
        // Neighbour blocks only line up with the column when the portal does not scale.
        boolean straight = Math.abs(floor.getScaling() - 1) < 1e-6;
        int[] light = new int[FADE_LENGTH];
        int[] sides = new int[FADE_LENGTH];
        // Block form of the fluid, used only as the state passed to the light lookup.
        BlockState liquid = fluid.createLegacyBlock();
        Vec3[] outside = new Vec3[4];
        Direction[] outside2 = new Direction[4];
        // Outward normal of each face after the portal's rotation, and the axis direction nearest
        // to it, used to find the lower-world block behind that face.
        for (int i = 0; i < 4; i++) {
            outside[i] = floor.transformLocalVecNonScale(Vec3.atLowerCornerOf(SIDES[i].getNormal()));
            outside2[i] = Direction.getNearest(outside[i].x, outside[i].y, outside[i].z);
        }
        int segments = 0;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int i = 0; i < FADE_LENGTH; i++) {
            // Samples the middle of each block step down. For example, step 0 tests half a block
            // below the top, and step 3 tests 3.5 blocks below it.
            cell.set(BlockPos.containing(centre.add(down.scale(i + 0.5))));
            // An unloaded chunk ends the column, just like a blocking block.
            if (!lower.hasChunkAt(cell)) {
                break;
            }
            BlockState at = lower.getBlockState(cell);
            // The fall ends on anything with collision or any fluid.
            if (!at.getCollisionShape(lower, cell).isEmpty() || !at.getFluidState().isEmpty()) {
                break;
            }
            segments++;
            // Light of the block this segment passes through in the lower world.
            light[i] = LevelRenderer.getLightColor(lower, liquid, cell);
            int side = visible;
            // With scaling, the faces do not line up with lower-world blocks, so every visible
            // face is kept.
            if (straight) {
                for (int k = 0; k < 4; k++) {
                    BlockPos behind = cell.relative(outside2[k]);
                    // Hide faces pressed against a full solid block.
                    if ((visible & (1 << k)) != 0 && lower.getBlockState(behind).isSolidRender(lower, behind)) {
                        side &= ~(1 << k);
                    }
                }
            }
            sides[i] = side;
        }
        // Nothing is drawn when the very first block below the portal is already blocked.
        if (segments == 0) {
            return null;
        }
        IClientFluidTypeExtensions fluids = IClientFluidTypeExtensions.of(fluid);
        // Uses the fluid's flowing texture and tint, looked up at the source block in the upper
        // world.
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(fluids.getFlowingTexture(fluid, upper, pos));
        int tint = fluids.getTintColor(fluid, upper, pos);
        // Box from the opposite top corners, then stretched by segments along the unit down vector
        // to enclose the whole column for frustum tests.
        AABB bounds = new AABB(corners[0], corners[2]);
        bounds = bounds.minmax(bounds.move(down.scale(segments)));
        // Packed light keeps block light in the low 16 bits and sky light in the high 16. For
        // example, 0x00A00030 and 0x00500070 merge to 0x00A00070.
        int meshLightLevel = LevelRenderer.getLightColor(upper, pos);
        int meshLightUp = LevelRenderer.getLightColor(upper, pos.above());
        // The brighter of the two for block and sky light separately.
        int meshLight = (Math.max(meshLightLevel & 0xFFFF, meshLightUp & 0xFFFF))
            | (Math.max(meshLightLevel >>> 16, meshLightUp >>> 16) << 16);
        
        // Directional face shading of the upper world, so faces darken as they would above.
        float[] shades = new float[4];
        for (int i = 0; i < 4; i++) {
            shades[i] = upper.getShade(SIDES[i], true);
        }
        
        // The outward normals and their nearest axes go in as normals and shadeDirections.
        // lowerPos is the lower-world block half a block below the top.
        return new Column(
            corners, down, segments, light, sides, outside, outside2, tint, sprite, bounds, pos.asLong(),
            meshLight, shades, fluid,
            BlockPos.containing(centre.add(down.scale(0.5))),
            pos
        );
    }
    
    private static void onStage(RenderLevelStageEvent event) {
        // Runs once per frame, after translucent blocks, so columns draw over the lower world's
        // water and glass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Columns are left out of the shader pack's shadow pass.
        if (IrisInterface.invoker.isRenderingShadowMap()) {
            return;
        }
        Vec3 cameraPos = event.getCamera().getPosition();
        boolean shaderPack = IPIrisCompat.isShaderPackInUse();
        
        // Remember this dimension's fog for drawing its columns from the world below.
        if (!shaderPack && stackFloors.contains(level.dimension())) {
            FOGS.put(level.dimension(), new Fog(
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                RenderSystem.getShaderFogShape(), RenderSystem.getShaderFogColor().clone()));
        }
        
        // Created lazily on the first frame and shared by every build after it.
        if (bytes == null) {
            bytes = new ByteBufferBuilder(65536);
        }
        
        List<Column> own = COLUMNS.get(level.dimension());
        if (own == null || own.isEmpty()) {
            return;
        }
        
        // Filtering runs before either path, so both draw only columns whose source section is
        // currently in range and built.
        List<Column> DRAWN_COLUMNS = drawnAbove(level, own, cameraPos);
        if (shaderPack) {
            drawPack(level, DRAWN_COLUMNS, cameraPos);
            return;
        }
        // Non-shader path: a fresh mesh every frame, with positions relative to the camera and
        // alpha fading with depth.
        BufferBuilder buffer = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        for (Column column : DRAWN_COLUMNS) {
            // Columns outside the frustum add no vertices.
            if (event.getFrustum().isVisible(column.bounds())) {
                draw(buffer, column, cameraPos);
            }
        }
        // The result is null when nothing was added, for example when every column was culled.
        MeshData data = buffer.build();
        if (data == null) {
            return;
        }
        // Translucent quads must be sorted back to front.
        data.sortQuads(bytes, RenderSystem.getVertexSorting());
        // A null upper key means no lightmap switch and no fog swap; the mesh is still drawn.
        drawAsUpperWorld(data, UPPER_OF.get(level.dimension()));
    }
    
    // The columns whose source section in the upper world is within render distance and
    // already built.
    private static List<Column> drawnAbove(ClientLevel level, List<Column> all, Vec3 cameraPos) {
        // This world's ceiling carries the camera into the upper world, where the source sections
        // are tested.
        Portal ceiling = connector(level, VerticalConnectingPortal.ConnectorType.ceil);
        ResourceKey<Level> upper = UPPER_OF.get(level.dimension());
        ClientLevel upperLevel = upper != null ? ClientWorldLoader.getOptionalWorld(upper) : null;
        if (ceiling == null || upperLevel == null) {
            return List.of();
        }
        int renderDistance = Minecraft.getInstance().options.getEffectiveRenderDistance();
        // Horizontal and vertical reach in blocks. For example, 12 chunks gives 192.
        float range = renderDistance * 16;
        
        // The camera carried into the upper world.
        Vec3 ours = ceiling.transformPoint(cameraPos);
        // Splits the carried camera into a block position and a fraction within that block, so
        // section offsets stay integers.
        int cameraX = Mth.floor(ours.x);
        int cameraY = Mth.floor(ours.y);
        int cameraZ = Mth.floor(ours.z);
        float inChunkX = (float) (ours.x - cameraX);
        float inChunkY = (float) (ours.y - cameraY);
        float inChunkZ = (float) (ours.z - cameraZ);
        float range2 = range * range;
        
        // Every source sits in the upper world's lowest section, so one section y serves all
        // columns.
        int upperMinY = upperLevel.getMinSection();
        List<Column> out = new ArrayList<>(all.size());
        for (Column column : all) {
            int chunkX = column.upperPos().getX() >> 4;
            int chunkZ = column.upperPos().getZ() >> 4;
            // Distance from the camera to the nearest point of the column's section.
            int minX = (chunkX << 4) - cameraX;
            // Offsets from the camera block to the section's lower corner. The bounds below pad
            // the section by one block on each side.
            int minY = (upperMinY << 4) - cameraY;
            int minZ = (chunkZ << 4) - cameraZ;
            // For example, a camera at x 100.3 and chunk 8 give minX 28, so the nearest bound is
            // 27 and dx is 26.7. A camera inside the padded range gives 0 minus the fraction.
            float dx = nearestToZero(minX - 1, minX + 17) - inChunkX;
            float dy = nearestToZero(minY - 1, minY + 17) - inChunkY;
            float dz = nearestToZero(minZ - 1, minZ + 17) - inChunkZ;
            // Horizontal distance is tested as a circle and vertical distance as a band. The
            // section must also already be built in the upper world.
            if (dx * dx + dz * dz < range2 && Math.abs(dy) < range
                && SodiumInterface.invoker.isSectionBuilt(upper, chunkX, upperMinY, chunkZ))
            {
                out.add(column);
            }
        }
        return out;
    }
    
    // The value of [min..max] closest to zero.
    private static int nearestToZero(int min, int max) {
        // For example, (-5, 12) gives 0, (3, 20) gives 3 and (-20, -2) gives -2.
        int result = 0;
        if (min > 0) {
            result = min;
        }
        if (max < 0) {
            result = max;
        }
        return result;
    }
    
    // Adds the column's visible faces, fading out by segment, relative to the camera.
    private static void draw(BufferBuilder buffer, Column column, Vec3 cameraPos) {
        TextureAtlasSprite sprite = column.sprite();
        // Half the flowing sprite per block.
        float u0 = sprite.getU(0);
        float u1 = sprite.getU(0.5f);
        float v0 = sprite.getV(0);
        float v1 = sprite.getV(0.5f);
        
        // The tint is unpacked as ARGB. A zero alpha byte is read as fully opaque instead of
        // invisible.
        int r = column.tint() >> 16 & 255;
        int g = column.tint() >> 8 & 255;
        int b = column.tint() & 255;
        int baseAlpha = column.tint() >>> 24 & 255;
        float tintAlpha = baseAlpha == 0 ? 1 : baseAlpha / 255f;
        
        // Each face spans from corner side to the next corner, wrapping from west back to the
        // first corner.
        for (int side = 0; side < 4; side++) {
            Vec3 corner1 = column.corners()[side].subtract(cameraPos);
            Vec3 corner2 = column.corners()[(side + 1) % 4].subtract(cameraPos);
            Vec3 normal = column.normals()[side];
            float shade = column.upperShades()[side];
            
            // Each segment is one block high, and its top and bottom edges get their own alpha.
            for (int i = 0; i < column.segments(); i++) {
                if ((column.sideMasks()[i] & (1 << side)) == 0) {
                    continue;
                }
                // Top and bottom offsets of this segment along the fall, i and i + 1 blocks down.
                Vec3 travelled = column.down().scale(i);
                Vec3 travelled2 = column.down().scale(i + 1);
                // Alpha falls linearly. For example, segment 3 fades from 0.625 at its top to 0.5
                // at its bottom.
                float a0 = fade(i);
                float a1 = fade(i + 1);
                
                // Every segment uses the same packed light taken in the upper world, not the
                // per-segment lower light.
                quad(buffer,
                    corner1.add(travelled), corner2.add(travelled),
                    corner2.add(travelled2), corner1.add(travelled2),
                    color(r, g, b, shade, tintAlpha * a0), color(r, g, b, shade, tintAlpha * a1),
                    u0, u1, v0, v1,
                    column.upperLight(), (float) normal.x, (float) normal.y, (float) normal.z
                );
            }
        }
    }
    
    // Draws the cached shader-pack mesh, rebuilding it when the columns changed or the
    // camera moved too far from where it was sorted.
    private static void drawPack(ClientLevel level, List<Column> columns, Vec3 cameraPos) {
        // One cached mesh per lower dimension, created empty on first use.
        PackMesh pack = PACK_MESHES.computeIfAbsent(level.dimension(), ignored -> new PackMesh());
        boolean rebuild = !columns.equals(pack.columns);
        // Moving more than two blocks, compared as squared distances against 4, re-sorts by
        // rebuilding from scratch.
        if (pack.sortedFrom == null || pack.sortedFrom.distanceToSqr(cameraPos) > PACK_RESORT_DISTANCE * PACK_RESORT_DISTANCE) {
            rebuild = true;
        }
        if (rebuild) {
            buildPackMesh(pack, columns, cameraPos);
        }
        // An empty column list draws nothing, even if an older buffer is still held.
        if (pack.empty || pack.buffer == null || columns.isEmpty()) {
            return;
        }
        // Vertices are relative to origin, so the view is shifted by origin minus camera. The
        // matrix is pushed and popped, and the change is reapplied both times.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.translate((float) (pack.origin.x - cameraPos.x),
            (float) (pack.origin.y - cameraPos.y), (float) (pack.origin.z - cameraPos.z));
        RenderSystem.applyModelViewMatrix();
        RenderType type = RenderType.translucent();
        // Uses the translucent render type's state and whichever shader that state leaves active.
        type.setupRenderState();
        pack.buffer.bind();
        pack.buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        VertexBuffer.unbind();
        type.clearRenderState();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
    
    private static void buildPackMesh(PackMesh pack, List<Column> columns, Vec3 cameraPos) {
        // The list and camera are recorded before the empty check, so an empty list is not rebuilt
        // again next frame unless it changes.
        pack.columns = columns;
        pack.sortedFrom = cameraPos;
        if (columns.isEmpty()) {
            pack.empty = true;
            return;
        }
        // Vertices are stored relative to the first column's block to keep float precision.
        pack.origin = Vec3.atLowerCornerOf(BlockPos.containing(columns.get(0).corners()[0]));
        // Shares the byte buffer with the non-shader path. Both build and consume their mesh
        // within one call.
        BufferBuilder buffer = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        for (Column column : columns) {
            // Each column's faces are wrapped in begin and end calls that tag them with the fluid
            // and its lower-world block.
            IPIrisCompat.beginFluid(buffer, column.fluid(), column.lowerPos());
            drawDissolving(buffer, column, pack.origin);
            IPIrisCompat.endFluid(buffer);
        }
        MeshData data = buffer.build();
        // A null build, where every cell was dissolved or faces were hidden, marks the mesh empty
        // and leaves the old buffer untouched.
        pack.empty = data == null;
        if (data == null) {
            return;
        }
        // Sorting uses the camera relative to origin, to match the stored vertex coordinates.
        Vec3 fromWorldBlock = cameraPos.subtract(pack.origin);
        data.sortQuads(bytes, VertexSorting.byDistance(
            (float) fromWorldBlock.x, (float) fromWorldBlock.y, (float) fromWorldBlock.z));
        // The vertex buffer is allocated once and re-filled on later builds.
        if (pack.buffer == null) {
            pack.buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        pack.buffer.bind();
        pack.buffer.upload(data);
        VertexBuffer.unbind();
    }
    
    // Opaque faces that fade by leaving out cells: each face is split into bands and cells,
    // and a cell is kept while its fixed hash is below the fade at its depth.
    private static void drawDissolving(BufferBuilder buffer, Column column, Vec3 worldBlock) {
        TextureAtlasSprite sprite = column.sprite();
        float u0 = sprite.getU(0);
        float u1 = sprite.getU(0.5f);
        float v0 = sprite.getV(0);
        float v1 = sprite.getV(0.5f);
        // Forces full alpha and keeps only the tint's colour, so fading comes from the missing
        // cells alone.
        int color = 0xff000000 | (column.tint() & 0xffffff);
        int light = column.upperLight();
        for (int side = 0; side < 4; side++) {
            Vec3 corner1 = column.corners()[side].subtract(worldBlock);
            Vec3 corner2 = column.corners()[(side + 1) % 4].subtract(worldBlock);
            Vec3 normal = column.normals()[side];
            float nx = (float) normal.x;
            float ny = (float) normal.y;
            float nz = (float) normal.z;
            for (int i = 0; i < column.segments(); i++) {
                if ((column.sideMasks()[i] & (1 << side)) == 0) {
                    continue;
                }
                // Each block-high segment is cut into strips of 1/8 block. d0 and d1 are the
                // strip's top and bottom depths in blocks.
                for (int band = 0; band < PACK_BANDS_PER_BLOCK; band++) {
                    double d0 = i + band / (double) PACK_BANDS_PER_BLOCK;
                    double d1 = i + (band + 1) / (double) PACK_BANDS_PER_BLOCK;
                    // Dissolve level at the strip's middle. For example, segment 4, strip 0 has
                    // its middle at 4.0625, giving about 0.49, so roughly half its cells stay.
                    float a = fade((float) ((d0 + d1) * 0.5));
                    // The strip takes the matching slice of the half-sprite's height.
                    float bv0 = v0 + (v1 - v0) * band / PACK_BANDS_PER_BLOCK;
                    float bv1 = v0 + (v1 - v0) * (band + 1) / PACK_BANDS_PER_BLOCK;
                    Vec3 off0 = column.down().scale(d0);
                    Vec3 off1 = column.down().scale(d1);
                    // Unique strip index along the whole column, so no two strips of a face share
                    // a hash pattern.
                    int cellBase = i * PACK_BANDS_PER_BLOCK + band;
                    int cell = 0;
                    while (cell < PACK_CELLS) {
                        // A cell whose hash reaches the level is dropped. Lower strips have lower
                        // levels, so fewer cells pass.
                        if (hash(column.seed(), side, cellBase, cell) >= a) {
                            cell++;
                            continue;
                        }
                        // One quad across each run of kept cells.
                        int run = cell + 1;
                        // Extends the run over neighbouring kept cells. For example, kept cells 2,
                        // 3 and 4 give one quad from t 0.25 to 0.625.
                        while (run < PACK_CELLS && hash(column.seed(), side, cellBase, run) < a) {
                            run++;
                        }
                        // Fractions across the face's width, used both for the quad's corners and
                        // for its texture U range.
                        double t0 = cell / (double) PACK_CELLS;
                        double t1 = run / (double) PACK_CELLS;
                        Vec3 d0a = corner1.add(corner2.subtract(corner1).scale(t0));
                        Vec3 d1a = corner1.add(corner2.subtract(corner1).scale(t1));
                        float cu0 = u0 + (u1 - u0) * (float) t0;
                        float cu1 = u0 + (u1 - u0) * (float) t1;
                        // Top and bottom share one colour because this path never varies alpha.
                        quad(buffer,
                            d0a.add(off0), d1a.add(off0), d1a.add(off1), d0a.add(off1),
                            color, color, cu0, cu1, bv0, bv1,
                            light, nx, ny, nz);
                        // Continues after the run. The cell that ended it is tested again and
                        // skipped.
                        cell = run;
                    }
                }
            }
        }
    }
    
    private static void quad(
        BufferBuilder buffer,
        Vec3 a, Vec3 b, Vec3 c, Vec3 d, int colorTop, int colorBottom,
        float u0, float u1, float v0, float v1,
        int light, float nx, float ny, float nz
    ) {
        // Front side in the order a, b, c, d. a and b get the top colour and v0, while c and d get
        // the bottom colour and v1.
        vertex(buffer, a, colorTop, u0, v0, light, nx, ny, nz);
        vertex(buffer, b, colorTop, u1, v0, light, nx, ny, nz);
        vertex(buffer, c, colorBottom, u1, v1, light, nx, ny, nz);
        vertex(buffer, d, colorBottom, u0, v1, light, nx, ny, nz);
        // The back face, so the column is visible from both sides.
        vertex(buffer, d, colorBottom, u0, v1, light, -nx, -ny, -nz);
        vertex(buffer, c, colorBottom, u1, v1, light, -nx, -ny, -nz);
        vertex(buffer, b, colorTop, u1, v0, light, -nx, -ny, -nz);
        vertex(buffer, a, colorTop, u0, v0, light, -nx, -ny, -nz);
    }
    
    // A fixed value in [0, 1) per cell, so the dissolve pattern stays the same between builds.
    private static float hash(long seed, int side, int band, int cell) {
        // Mixes the seed, side, strip and cell into one 64-bit value and scrambles it with
        // shift-xor-multiply rounds. Equal inputs always give the same result.
        long h = seed * 0x9E3779B97F4A7C15L + side * 0xC2B2AE3D27D4EB4FL
            + band * 0x165667B19E3779F9L + cell * 0x27D4EB2F165667C5L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Keeps the top 24 bits and divides by 2 to the power 24, so the result lies in [0, 1).
        return (h >>> 40) / 16777216f;
    }
    
    // Draws the mesh with the upper world's lightmap and fog, then restores the lower
    // world's.
    private static void drawAsUpperWorld(MeshData data, ResourceKey<Level> upper) {
        RenderType type = RenderType.translucent();
        // Sets up the translucent state, then switches the lightmap to the upper world's, so the
        // columns are lit as their source is.
        type.setupRenderState();
        DimensionRenderHelper deeper = upper != null ? ClientWorldLoader.getDimensionRenderHelper(upper) : null;
        if (deeper != null) {
            deeper.lightmapTexture.turnOnLightLayer();
        }
        
        // The current fog is saved only when there is an upper fog to swap in, and then restored
        // straight after the draw.
        Fog fogBefore = upper != null ? FOGS.get(upper) : null;
        Fog currentFog = fogBefore == null ? null : new Fog(
            RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
            RenderSystem.getShaderFogShape(), RenderSystem.getShaderFogColor().clone());
        if (fogBefore != null) {
            fogBefore.apply();
        }
        // Draws the built mesh with the shader set up by the render type.
        BufferUploader.drawWithShader(data);
        if (currentFog != null) {
            currentFog.apply();
        }
        
        // Clears the render state first, then turns the game's own lightmap back on, because the
        // upper one may have replaced it.
        type.clearRenderState();
        // Anything drawn after belongs to the lower world again.
        Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
    }
    
    // 1 at the top of the column, 0 at FADE_LENGTH blocks down and below.
    private static float fade(float depth) {
        // For example, a depth of 2 gives 0.75, and a depth of 10 is clamped to 0.
        float t = Math.min(1, depth / FADE_LENGTH);
        return 1 - t;
    }
    
    private static int color(int r, int g, int b, float shade, float alpha) {
        // Only alpha is masked. The colour channels are multiplied by a shade at most 1, so they
        // stay within 0 to 255. For example, r 200 with shade 0.8 gives 160, and alpha 0.5 gives
        // 128.
        return (Math.round(alpha * 255) & 255) << 24
            | Math.round(r * shade) << 16
            | Math.round(g * shade) << 8
            | Math.round(b * shade);
    }
    
    private static void vertex(
        BufferBuilder buffer, Vec3 pos, int color, float u, float v,
        int light, float nx, float ny, float nz
    ) {
        // The overlay value is always 0, and light and normal are passed through unchanged for the
        // block vertex format.
        buffer.addVertex((float) pos.x, (float) pos.y, (float) pos.z, color, u, v, 0, light, nx, ny, nz);
    }
}
