// Stand-in for Iris's ShaderPack: a pack folder (its shaders.properties read, its program files
// listed) with the defines it was loaded with.
package net.irisshaders.iris.shaderpack;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import net.irisshaders.iris.helpers.StringPair;

public class ShaderPack {
    private final Path root;
    private final ImmutableList<StringPair> environmentDefines;
    private final Properties properties = new Properties();

    public ShaderPack(Path root, ImmutableList<StringPair> environmentDefines, boolean isZip) throws IOException {
        if (!Files.isDirectory(root)) {
            throw new IOException("no shader pack at " + root);
        }
        this.root = root;
        this.environmentDefines = environmentDefines;
        Path props = root.resolve("shaders.properties");
        if (Files.exists(props)) {
            try (InputStream in = Files.newInputStream(props)) {
                // The file is loaded as written; Iris first runs shaders.properties through its
                // preprocessor with the pack's defines, so #if blocks are not resolved here.
                properties.load(in);
            }
        }
    }

    public net.irisshaders.iris.shaderpack.programs.ProgramSet getProgramSet(
        net.irisshaders.iris.shaderpack.materialmap.NamespacedId dimension) {
        return new net.irisshaders.iris.shaderpack.programs.ProgramSet(this, dimension);
    }

    public Path getRoot() {
        return root;
    }

    public ImmutableList<StringPair> getEnvironmentDefines() {
        return environmentDefines;
    }

    public Properties getProperties() {
        return properties;
    }

    /** The pack's shader storage buffers, by binding index, with their sizes (bufferObject.N in shaders.properties). */
    public java.util.Map<Integer, Integer> getBufferObjects() {
        java.util.Map<Integer, Integer> buffers = new java.util.TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("bufferObject.")) {
                buffers.put(Integer.parseInt(key.substring("bufferObject.".length()).trim()),
                    Integer.parseInt(properties.getProperty(key).trim().split("\\s+")[0]));
            }
        }
        return buffers;
    }

    /** Whether the pack has this program file (e.g. gbuffers_terrain.vsh). */
    public boolean hasFile(String name) {
        return Files.exists(root.resolve(name));
    }

    public Stream<Path> files() throws IOException {
        return Files.list(root);
    }
}
