// Stand-in for Veil's VeilEventPlatform: keeps the listeners that add shader preprocessors. The
// stand-in's own processShader runs a shader file's source through every preprocessor they add,
// as Veil does when it loads a shader, and gives back the changed source.
package foundry.veil.platform;

import java.util.ArrayList;
import java.util.List;

import foundry.veil.api.client.render.shader.processor.ShaderPreProcessor;

import io.github.ocelot.glslprocessor.api.GlslParser;
import io.github.ocelot.glslprocessor.api.node.GlslTree;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;

public final class VeilEventPlatform {
    public static final VeilEventPlatform INSTANCE = new VeilEventPlatform();

    private final List<AddShaderPreProcessors> listeners = new ArrayList<>();

    private VeilEventPlatform() {
    }

    /** Asked for preprocessors each time shaders are loaded. */
    @FunctionalInterface
    public interface AddShaderPreProcessors {
        void onRegisterShaderPreProcessors(ResourceProvider resourceProvider, ShaderPreProcessor.Registry registry);
    }

    public void onVeilAddShaderProcessors(AddShaderPreProcessors listener) {
        listeners.add(listener);
    }

    public String processShader(ResourceLocation name, boolean vertex, String source) throws Exception {
        List<ShaderPreProcessor> processors = new ArrayList<>();
        listeners.forEach(listener -> listener.onRegisterShaderPreProcessors(ResourceManager.CLASS_PATH, processors::add));
        GlslTree tree = GlslParser.parse(source);
        ShaderPreProcessor.Context context = new ShaderPreProcessor.Context() {
            @Override
            public ResourceLocation name() {
                return name;
            }

            @Override
            public boolean isVertex() {
                return vertex;
            }

            @Override
            public boolean isSourceFile() {
                return true;
            }
        };
        for (ShaderPreProcessor processor : processors) {
            processor.modify(context, tree);
        }
        return tree.toSourceString();
    }
}
