// Stand-in for Iris: the shader pack in use, loaded from config/iris.properties (enableShaders,
// shaderPack = a folder under shaderpacks/) when first asked for and on reload.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import com.google.common.collect.ImmutableList;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.neoforged.fml.loading.FMLPaths;

public class Iris {
    private static boolean loaded;
    private static Optional<ShaderPack> currentPack = Optional.empty();

    public static Optional<ShaderPack> getCurrentPack() {
        if (!loaded) {
            try {
                reload();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return currentPack;
    }

    /** Reads the config again and loads the pack it names, if shaders are on. */
    public static void reload() throws IOException {
        loaded = true;
        currentPack = Optional.empty();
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
            currentPack = Optional.of(new ShaderPack(root, ImmutableList.of(), false));
        }
    }
}
