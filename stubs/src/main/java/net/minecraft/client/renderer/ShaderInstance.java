// Stand-in for Minecraft's ShaderInstance: a named shader program with samplers and uniforms that
// keep what is set on them; applying it makes it the current shader.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

public class ShaderInstance implements AutoCloseable {
    @Nullable
    private static ShaderInstance applied;

    private final String name;
    private final Map<String, Object> samplers = new LinkedHashMap<>();
    private final Map<String, Uniform> uniforms = new HashMap<>();
    @Nullable
    public final AbstractUniform MODEL_VIEW_MATRIX = new AbstractUniform();
    @Nullable
    public final AbstractUniform PROJECTION_MATRIX = new AbstractUniform();

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** Loads the program shaders/core/<path>.json and its vertex and fragment shaders; fails when one is missing. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(location.toString());
        String base = "shaders/core/" + location.getPath();
        String program;
        try (InputStream in = provider.open(ResourceLocation.fromNamespaceAndPath(location.getNamespace(), base + ".json"))) {
            program = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        for (String key : new String[] {"vertex", "fragment"}) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"").matcher(program);
            if (!m.find()) {
                throw new IOException(location + " names no " + key + " shader");
            }
            String ext = key.equals("vertex") ? ".vsh" : ".fsh";
            ResourceLocation file = ResourceLocation.parse(m.group(1));
            try (InputStream in = provider.open(ResourceLocation.fromNamespaceAndPath(
                file.getNamespace(), "shaders/core/" + file.getPath() + ext))) {
                in.readAllBytes();
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setSampler(String sampler, Object texture) {
        samplers.put(sampler, texture);
    }

    @Nullable
    public Object getSampler(String sampler) {
        return samplers.get(sampler);
    }

    /**
     * Unlike the game, where a name the program does not declare gets a shared dummy uniform that
     * is never stored, this stub makes and keeps a Uniform, so getUniform finds it afterwards.
     */
    public AbstractUniform safeGetUniform(String uniform) {
        return uniforms.computeIfAbsent(uniform, key -> new Uniform());
    }

    @Nullable
    public Uniform getUniform(String uniform) {
        return uniforms.get(uniform);
    }

    /** The values each uniform holds now, by name. */
    public Map<String, float[]> uniformValues() {
        Map<String, float[]> values = new HashMap<>();
        uniforms.forEach((uniform, value) -> values.put(uniform, value.getValues()));
        return values;
    }

    /**
     * This only records the shader as the current one; the game's ShaderInstance also binds the
     * program and uploads its uniforms and samplers.
     */
    public void apply() {
        applied = this;
    }

    public void clear() {
        if (applied == this) {
            applied = null;
        }
    }

    @Nullable
    public static ShaderInstance getApplied() {
        return applied;
    }

    @Override
    public void close() {
    }
}
