/*
 * Flywheel embeddings are read through one set of static helpers. Each helper checks whether the
 * embedding is Flywheel's EmbeddedEnvironment and reads it directly or through the
 * IPEmbeddedEnvironmentAccessor interface. Otherwise, when Colorwheel is loaded, the helper hands
 * the embedding to IPColorwheelEmbeddings, and without Colorwheel it returns a fixed default.
 * engineOf reads the manager's engine by reflection and caches the Field objects after their first
 * lookup.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.mixin_create.IPEmbeddedEnvironmentAccessor;

/**
 * Reads Flywheel embeddings, whether they are Flywheel's {@code EmbeddedEnvironment} or, when
 * Colorwheel is loaded, Colorwheel's own embeddings.
 */
public final class IPFlywheelEmbeddings {
    /**
     * Read once, when the class is initialized.
     */
    static final boolean COLORWHEEL = ModList.get().isLoaded("colorwheel");
    private static Field lateInitField;
    private static Field engineField;
    
    private IPFlywheelEmbeddings() {
    }
    
    static boolean isEnvironment(VisualEmbedding embedding) {
        return embedding instanceof EmbeddedEnvironment
            || COLORWHEEL && IPColorwheelEmbeddings.is(embedding);
    }
    
    static boolean isDeleted(VisualEmbedding embedding) {
        if (embedding instanceof EmbeddedEnvironment env) return env.isDeleted();
        // Without Colorwheel, an embedding that is not an EmbeddedEnvironment always counts as
        // deleted.
        return !COLORWHEEL || IPColorwheelEmbeddings.isDeleted(embedding);
    }
    
    static int matrixIndex(VisualEmbedding embedding) {
        if (embedding instanceof EmbeddedEnvironment env) return env.matrixIndex;
        // -1 marks an embedding with no known matrix index.
        return COLORWHEEL ? IPColorwheelEmbeddings.matrixIndex(embedding) : -1;
    }
    
    /**
     * The engine an embedding is bound to, or null if unknown.
     */
    @Nullable
    static Object engine(VisualEmbedding embedding) {
        if (embedding instanceof EmbeddedEnvironment env) {
            return ((IPEmbeddedEnvironmentAccessor) env).ip_getEngine();
        }
        return COLORWHEEL ? IPColorwheelEmbeddings.engine(embedding) : null;
    }
    
    @Nullable
    static VisualEmbedding parent(VisualEmbedding embedding) {
        if (embedding instanceof EmbeddedEnvironment env) {
            return ((IPEmbeddedEnvironmentAccessor) env).ip_getParent();
        }
        return COLORWHEEL ? IPColorwheelEmbeddings.parent(embedding) : null;
    }
    
    /**
     * Whether the current Flywheel backend is registered under the colorwheel namespace.
     */
    public static boolean isColorwheelBackend() {
        if (!COLORWHEEL) return false;
        try {
            Backend backend = BackendManager.currentBackend();
            ResourceLocation id = Backend.REGISTRY.getId(backend);
            return id != null && id.getNamespace().equals("colorwheel");
        }
        catch (Throwable t) {
            return false;
        }
    }
    
    static boolean isColorwheelEngine(@Nullable Object engine) {
        return COLORWHEEL && engine != null && IPColorwheelEmbeddings.isEngine(engine);
    }
    
    /**
     * Reads the manager's private {@code lateInit.engine} by reflection.
     */
    @Nullable
    static Engine engineOf(VisualizationManagerImpl manager) throws ReflectiveOperationException {
        // Looked up on the first call and reused afterwards.
        if (lateInitField == null) {
            lateInitField = VisualizationManagerImpl.class.getDeclaredField("lateInit");
            lateInitField.setAccessible(true);
        }
        Object lateInit = lateInitField.get(manager);
        // Null until the manager's lateInit is set, and then there is no engine to return.
        if (lateInit == null) return null;
        if (engineField == null) {
            // The field is found on the runtime class of the first lateInit seen and reused for
            // later managers.
            engineField = lateInit.getClass().getDeclaredField("engine");
            engineField.setAccessible(true);
        }
        return (Engine) engineField.get(lateInit);
    }
}
