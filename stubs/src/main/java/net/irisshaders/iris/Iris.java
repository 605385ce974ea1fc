// Stand-in for Iris: the shader pack in use, loaded from config/iris.properties (enableShaders,
// shaderPack = a folder under shaderpacks/) when first asked for and on reload, and the pipeline
// manager.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import com.google.common.collect.ImmutableList;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

public class Iris {
    private static boolean loaded;
    @Nullable
    private static ShaderPack currentPack;
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    public static Optional<ShaderPack> getCurrentPack() {
        if (!loaded) {
            try {
                reload();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Optional.ofNullable(currentPack);
    }

    /** Iris is in the loading mod list. */
    public static boolean isLoaded() {
        return net.neoforged.fml.loading.LoadingModList.get() != null
            && net.neoforged.fml.loading.LoadingModList.get().getModFileById("iris") != null;
    }

    /**
     * Iris's part at the start of a level's draw: the dimension's pipeline, ready for the level, or
     * null when Iris is absent or no pack is in use.
     */
    @Nullable
    public static net.irisshaders.iris.pipeline.WorldRenderingPipeline beginLevel(
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        if (!isLoaded() || getCurrentPack().isEmpty()) {
            return null;
        }
        net.minecraft.resources.ResourceLocation id = dimension.location();
        net.irisshaders.iris.pipeline.WorldRenderingPipeline pipeline = PIPELINE_MANAGER.preparePipeline(
            new net.irisshaders.iris.shaderpack.materialmap.NamespacedId(id.getNamespace(), id.getPath()));
        pipeline.beginLevelRendering();
        return pipeline;
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    /** Reads the config again and loads the pack it names, if shaders are on. */
    public static void reload() throws IOException {
        loaded = true;
        PIPELINE_MANAGER.destroyPipeline();
        currentPack = null;
        Path config = FMLPaths.CONFIGDIR.get().resolve("iris.properties");
        if (!Files.exists(config)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            properties.load(in);
        }
        String name = properties.getProperty("shaderPack", "");
        if (Boolean.parseBoolean(properties.getProperty("enableShaders", "false")) && !name.isEmpty()) {
            Path root = FMLPaths.GAMEDIR.get().resolve("shaderpacks").resolve(name).resolve("shaders");
            currentPack = new ShaderPack(root, ImmutableList.of(), false);
        }
    }
}
