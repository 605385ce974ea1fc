/*
 * Accessor onto private fields of SectionRenderDispatcher. The getters return the dispatcher's own
 * objects.
 */
package velretix.imm_ptl.core.mixin.client.render;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The level a section dispatcher compiles from and its fixed buffers.
 */
@Mixin(SectionRenderDispatcher.class)
public interface IESectionRenderDispatcher {
    @Accessor("level")
    ClientLevel ip_getLevel();

    @Accessor("fixedBuffers")
    SectionBufferBuilderPack ip_getFixedBuffers();

    @Mutable
    @Accessor("fixedBuffers")
    void ip_setFixedBuffers(SectionBufferBuilderPack buffers);
}
