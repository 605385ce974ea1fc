// Stand-in for Veil's ShaderPreProcessor: changes a shader's parsed source before it is compiled.
package foundry.veil.api.client.render.shader.processor;

import io.github.ocelot.glslprocessor.api.node.GlslTree;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ShaderPreProcessor {
    void modify(Context context, GlslTree tree) throws Exception;

    /** The shader file being processed. */
    interface Context {
        @Nullable
        ResourceLocation name();

        boolean isVertex();

        /** True for a shader's own file, false for a file it includes. */
        boolean isSourceFile();
    }

    /** Where preprocessors are added while Veil asks for them. */
    interface Registry {
        void addPreprocessor(ShaderPreProcessor processor);
    }
}
