/*
 * Gives each Flywheel embedding a cut plane for the current render pass and gets it to the GPU. On
 * the shader side, declarations and patchMain add the storage buffer and the ipa_shipClip variable
 * read by the second clip distance written in IPFlywheelPortalClip. On the host side, onFlush and
 * onSetupDraw remember embeddings; beginPass asks the far-half selection, or else the carriage,
 * elevator and ship code, for each embedding's plane, writes the planes into a storage buffer at
 * each embedding's matrix index and enables the second clip distance. onSetupDraw and
 * onGlobalSetupDraw then set the uniform per program, and endPass turns the clipping off.
 * PASS_PLANES, buffer, enabled and farHalf are plain statics; only the two weak collections are
 * synchronized.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

/**
 * Cuts Flywheel parts of straddling ships and crossing contraptions at a plane.
 *
 * <p>Each embedding gets a plane per pass; the planes are uploaded to a shader storage
 * buffer indexed by the embedding's matrix index, or as the {@link #UNIFORM} uniform, and
 * the patched vertex program writes {@code gl_ClipDistance[1]} against it. While a far half
 * is drawn, embeddings without a plane are rejected whole.
 */
public final class IPFlywheelStraddleClip {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String UNIFORM = "ipa_ShipClipEquation";

    /** The storage buffer binding of the per-matrix planes. */
    public static final int BUFFER_BINDING = 8;

    /** Every vertex passes. */
    private static final float[] NEUTRAL = {0, 0, 0, 1};

    /** No vertex passes. */
    static final float[] REJECT = {0, 0, 0, -1};

    /**
     * Its presence marks an indirect program; the statement it starts is where the per-matrix
     * plane is read.
     */
    private static final String INDIRECT_UNPACK =
        "_flw_unpackMatrices(_flw_matrices[draw.matrixIndex]";
    /**
     * Marks an instanced program; the uniform is assigned after this line instead.
     */
    private static final String INSTANCING_MATRIX = "_flw_modelMatrix = _flw_modelMatrixUniform;";
    private static final String MAIN_START = "void main() {";

    private static final boolean SABLE =
        ModList.get().isLoaded("sable");

    /** Embeddings seen flushing or drawing, held weakly. */
    private static final Set<VisualEmbedding> ENVIRONMENTS =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Create's contraption entity for each registered embedding, held weakly on both sides. */
    private static final Map<VisualEmbedding, WeakReference<Entity>>
        CONTRAPTIONS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The planes of the current pass, by embedding. */
    private static final Map<VisualEmbedding, float[]> PASS_PLANES = new IdentityHashMap<>();

    /** The storage buffer of per-matrix planes, created on first use. */
    private static int buffer;

    /** Whether the current pass uploaded planes and enabled the second clip distance. */
    private static boolean enabled;

    /** The far half being drawn, if any. */
    @Nullable
    private static FarHalf farHalf;

    private static boolean logged;
    private static boolean failureLogged;

    private IPFlywheelStraddleClip() {
    }

    /** Chooses the plane of an embedding while a far half is drawn. */
    interface FarHalf {
        /** The plane to cut the embedding at, or {@code null} to reject it whole. */
        float @Nullable [] plane(ClientLevel source, VisualEmbedding embedding,
                                  VisualEmbedding root, Vec3i renderOrigin);
    }

    /** A ship's far half: only embeddings on this ship's plot get its plane. */
    record ShipFarHalf(ClientSubLevel ship,
                       IPStraddleClientSessions.Session session) implements FarHalf {
        /**
         * Only embeddings whose root lies on one of this ship's plots get the session's plane; the
         * rest get null and are rejected whole.
         */
        @Override
        public float @Nullable [] plane(ClientLevel level, VisualEmbedding embedding,
                                         VisualEmbedding root,
                                         Vec3i renderOrigin) {
            return isOfShip(level, embedding)
                ? IPStraddleRender.flywheelFarHalfPlane(session, renderOrigin) : null;
        }

        /** Whether the embedding sits on a plot of this ship. */
        private boolean isOfShip(ClientLevel level, VisualEmbedding embedding) {
            SubLevelContainer container =
                SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }
            // The probe position of the root embedding is turned into a chunk, and the plot found
            // there must belong to this very ship object.
            ChunkPos chunk = new ChunkPos(
                new BlockPos(plotProbe(root(embedding))));
            LevelPlot plot = container.getPlot(chunk);
            return plot != null && plot.getSubLevel() == ship;
        }
    }

    /**
     * The declarations of the ship clip uniform and of {@code ipa_shipClip}, plus the
     * per-matrix buffer for indirect programs.
     */
    static String declarations(String source) {
        // ipa_shipClip starts at (0,0,0,1), so a program whose main is never patched still keeps
        // every vertex.
        String declarations = "uniform vec4 " + UNIFORM + ";\n"
            + "vec4 ipa_shipClip = vec4(0.0, 0.0, 0.0, 1.0);\n";
        // The buffer block is only added to indirect sources and is compiled only when
        // FLW_EMBEDDED is defined.
        if (source.contains(INDIRECT_UNPACK)) {
            declarations += "#ifdef FLW_EMBEDDED\n"
                + "layout(std430, binding = " + BUFFER_BINDING + ") restrict readonly buffer"
                + " IpaShipClipBuffer {\n    vec4 ipa_shipClips[];\n};\n#endif\n";
        }
        return declarations;
    }

    /**
     * Sets {@code ipa_shipClip} from the uniform at the start of {@code main}, then from the
     * per-matrix buffer after the indirect unpack or from the uniform after the instanced
     * model matrix.
     */
    static String patchMain(String source) {
        // The assignment at the top of main gives every path the uniform's value; the later
        // per-matrix or instanced assignment overrides it.
        int mainStart = source.indexOf(MAIN_START);
        if (mainStart >= 0) {
            int end = mainStart + MAIN_START.length();
            source = source.substring(0, end)
                + "\n    ipa_shipClip = " + UNIFORM + ";"
                + source.substring(end);
        }
        int indirect = source.indexOf(INDIRECT_UNPACK);
        // Indirect takes precedence, so exactly one override is added after the main-start
        // assignment.
        if (indirect >= 0) {
            // After the end of the unpack statement.
            int end = source.indexOf(';', indirect);
            return source.substring(0, end + 1)
                + "\n    ipa_shipClip = ipa_shipClips[draw.matrixIndex];"
                + source.substring(end + 1);
        }
        int instancing = source.indexOf(INSTANCING_MATRIX);
        if (instancing >= 0) {
            int end = instancing + INSTANCING_MATRIX.length();
            return source.substring(0, end)
                + "\n    ipa_shipClip = " + UNIFORM + ";"
                + source.substring(end);
        }
        // With neither marker, only the main-start assignment is present; the warning is logged
        // once.
        if (!failureLogged) {
            failureLogged = true;
            LOGGER.warn("[IPStraddle] a Flywheel vertex shader has neither \"{}\" nor \"{}\":"
                + " Flywheel changed, straddling ships' parts are not cut",
                INDIRECT_UNPACK, INSTANCING_MATRIX);
        }
        return source;
    }

    public static void onFlush(VisualEmbedding environment) {
        ENVIRONMENTS.add(environment);
    }

    /** Uploads the embedding's plane, or the pass default, to the program's uniform. */
    public static void onSetupDraw(VisualEmbedding environment, GlProgram program) {
        ENVIRONMENTS.add(environment);
        // Outside an enabled pass the uniform is left as it was; for example, during a far half an
        // embedding with no plane gets (0,0,0,-1), so every vertex has distance -1 and is clipped.
        if (enabled) {
            upload(program, PASS_PLANES.getOrDefault(environment,
                farHalf != null ? REJECT : NEUTRAL));
        }
    }

    /** Uploads the pass default to a program drawn outside any embedding. */
    public static void onGlobalSetupDraw(GlProgram program) {
        if (enabled) {
            upload(program, farHalf != null ? REJECT : NEUTRAL);
        }
    }

    public static boolean isFarHalfPass() {
        return farHalf != null;
    }

    static void beginFarHalf(FarHalf plane) {
        farHalf = plane;
    }

    static void endFarHalf() {
        farHalf = null;
    }

    /**
     * Collects each embedding's plane for this pass, uploads them to the storage buffer by
     * matrix index and enables the second clip distance. Nothing is enabled when no
     * embedding has a plane outside a far half.
     */
    public static void beginPass(RenderContext context) {
        // Reset first, so every early return leaves the pass with clip distance 1 off and no
        // planes.
        PASS_PLANES.clear();
        enabled = false;
        IPCreateCrossingTrace.beginPass(context.level(), farHalf != null);
        try {
            VisualizationManagerImpl manager = VisualizationManagerImpl.get(context.level());
            if (manager == null) {
                return;
            }
            Engine engine = IPFlywheelEmbeddings.engineOf(manager);
            if (engine == null) {
                return;
            }
            Vec3i renderOrigin = engine.renderOrigin();
            int maxIndex = -1;
            FarHalf far = farHalf;
            List<VisualEmbedding> snapshot;
            // Iterating a synchronized set needs its lock; the copy lets the loop below run
            // without holding it.
            synchronized (ENVIRONMENTS) {
                snapshot = List.copyOf(ENVIRONMENTS);
            }
            for (VisualEmbedding embedding : snapshot) {
                // Deleted embeddings and those of another engine are skipped and do not count
                // toward the buffer size.
                if (IPFlywheelEmbeddings.isDeleted(embedding)) {
                    continue;
                }
                if (IPFlywheelEmbeddings.engine(embedding) != engine) {
                    continue;
                }
                // The index counts even embeddings that end up without a plane, so their slots are
                // filled with the default.
                maxIndex = Math.max(maxIndex, IPFlywheelEmbeddings.matrixIndex(embedding));
                float[] plane;
                VisualEmbedding root = root(embedding);
                // During a far half the selection alone decides; otherwise the carriage, then the
                // elevator contraption, then the ship plane is tried, and the first non-null
                // result wins.
                if (far != null) {
                    plane = far.plane(context.level(), embedding, root, renderOrigin);
                } else {
                    plane = IPCreateCarriageCrossingClient.flywheelPlane(
                        embedding, root, renderOrigin);
                    if (plane == null && !CONTRAPTIONS.isEmpty()) {
                        WeakReference<Entity> ref = CONTRAPTIONS.get(root);
                        plane = IPElevatorPortalsClient.flywheelPlane(
                            ref != null ? ref.get() : null, renderOrigin);
                    }
                    if (plane == null && SABLE) {
                        plane = IPStraddleRender.flywheelPlane(
                            context.level(), plotProbe(root), renderOrigin);
                    }
                }
                if (plane != null) {
                    PASS_PLANES.put(embedding, plane);
                }
            }
            // No plane outside a far half: nothing is uploaded and enabled stays false.
            if (PASS_PLANES.isEmpty() && far == null) {
                return;
            }
            float[] fill = (far != null) ? REJECT : NEUTRAL;
            // One vec4 per matrix index from 0 to maxIndex, at least one; for example, maxIndex 2
            // gives 12 floats, and an embedding with index 1 writes floats 4 to 7.
            float[] data = new float[Math.max(1, maxIndex + 1) * 4];
            for (int i = 0; i < data.length; i += 4) {
                System.arraycopy(fill, 0, data, i, 4);
            }
            for (Map.Entry<VisualEmbedding, float[]> entry : PASS_PLANES.entrySet()) {
                int index = IPFlywheelEmbeddings.matrixIndex(entry.getKey());
                // Planes whose index falls outside the filled range are dropped, keeping the copy
                // inside the array.
                if (index < 0 || index > maxIndex) {
                    continue;
                }
                System.arraycopy(entry.getValue(), 0, data, index * 4, 4);
            }
            // The buffer name is created once and reused; glBufferData replaces its contents on
            // each pass.
            if (buffer == 0) {
                buffer = GL15.glGenBuffers();
            }
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, data, GL15.GL_STREAM_DRAW);
            // Only the generic binding is cleared; the indexed binding below is the one the shader
            // reads.
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
            // The color-wheel engine chooses its own binding.
            int binding = IPFlywheelEmbeddings.isColorwheelEngine(engine)
                ? IPColorwheelPortalClip.shipClipBinding() : BUFFER_BINDING;
            // A negative color-wheel binding skips the indexed binding, but the data is still
            // uploaded and clipping enabled.
            if (binding >= 0) {
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, buffer);
            }
            GL11.glEnable(GL30.GL_CLIP_DISTANCE1);
            enabled = true;
            if (!logged) {
                logged = true;
                LOGGER.debug("[IPStraddle] cutting Flywheel parts of straddling ships");
            }
        } catch (Throwable t) {
            // On failure the planes are dropped; enabled, reset at the start, is only set true as
            // the final step.
            PASS_PLANES.clear();
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.warn("[IPStraddle] could not cut Flywheel parts of straddling ships: {}",
                    t.toString());
            }
        }
    }

    public static void endPass() {
        // Disables only what this pass enabled.
        if (enabled) {
            enabled = false;
            GL11.glDisable(GL30.GL_CLIP_DISTANCE1);
        }
        PASS_PLANES.clear();
    }

    static boolean hasContraptionEmbedding(Entity contraption) {
        synchronized (CONTRAPTIONS) {
            for (WeakReference<Entity> ref : CONTRAPTIONS.values()) {
                if (ref.get() == contraption) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void registerContraption(@Nullable VisualEmbedding embedding,
                                           @Nullable Entity contraption) {
        // Nulls and non-environment embeddings are ignored; registering the same embedding again
        // replaces its entity.
        if (embedding == null || !IPFlywheelEmbeddings.isEnvironment(embedding)
            || contraption == null) {
            return;
        }
        CONTRAPTIONS.put(embedding, new WeakReference<>(contraption));
    }

    /**
     * The position used to find the embedding's plot: the contraption's block position
     * while it exists, otherwise the embedding's render origin.
     */
    private static Vec3i plotProbe(VisualEmbedding root) {
        WeakReference<Entity> ref =
            CONTRAPTIONS.isEmpty() ? null : CONTRAPTIONS.get(root);
        Entity contraption = ref != null ? ref.get() : null;
        // Falls back to the render origin once the contraption is collected or removed.
        return contraption != null && !contraption.isRemoved()
            ? contraption.blockPosition() : root.renderOrigin();
    }

    /** The outermost parent of an embedding, following at most 16 levels. */
    private static VisualEmbedding root(VisualEmbedding embedding) {
        VisualEmbedding root = embedding;
        // The walk stops after 16 hops, so a very long parent chain yields the ancestor reached at
        // that point rather than the true root.
        for (int i = 0; i < 16; i++) {
            @Nullable VisualEmbedding parent = IPFlywheelEmbeddings.parent(root);
            if (parent == null) {
                break;
            }
            root = parent;
        }
        return root;
    }

    private static void upload(GlProgram program, float[] plane) {
        // Programs that do not declare the uniform report a negative location and are skipped.
        int location = program.getUniformLocation(UNIFORM);
        if (location >= 0) {
            GL20.glUniform4f(location, plane[0], plane[1], plane[2], plane[3]);
        }
    }
}
