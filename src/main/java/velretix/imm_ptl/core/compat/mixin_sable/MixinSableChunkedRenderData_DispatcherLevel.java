/*
 * Wraps Sable's compileSections so that section meshes are built against the sub-level's own
 * client level, not whatever level the dispatcher last pointed at. Before the call it switches the
 * dispatcher's level when it differs, and points the dispatcher's fixed buffers at Minecraft's
 * current pack. After the call, only the level is switched back.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.mixin.client.render.IESectionRenderDispatcher;

@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public class MixinSableChunkedRenderData_DispatcherLevel {

    @Shadow
    @Final
    private ClientSubLevel subLevel;

    @Shadow
    @Final
    private SectionRenderDispatcher sectionRenderDispatcher;

    // compiles this sub-level's sections against the sub-level's own level, restoring the
    // dispatcher's previous level afterwards
    @WrapMethod(
        method = "compileSections",
        require = 0
    )
    private void ip_compileFromOwnLevel(
        final PrioritizeChunkUpdates prioritizeChunkUpdates,
        final RenderRegionCache renderRegionCache,
        final Camera camera,
        final Operation<Void> original
    ) {
        final SectionRenderDispatcher dispatcher = sectionRenderDispatcher;
        final ClientLevel level = subLevel.getLevel();

        ClientLevel previousLevel = null;
        boolean switched = false;

        // Without a level or the IESectionRenderDispatcher accessor, nothing is changed and the
        // original runs as is.
        if (level != null && dispatcher instanceof IESectionRenderDispatcher ie) {
            previousLevel = ie.ip_getLevel();

            // Levels are compared by identity. switched records whether this call changed the
            // level, so a level that already matched is never reset in finally.
            if (previousLevel != level) {
                dispatcher.setLevel(level);
                switched = true;
            }

            // the dispatcher builds from Minecraft's current fixed buffer pack
            final RenderBuffers renderBuffers = Minecraft.getInstance().renderBuffers();

            if (renderBuffers != null) {
                final SectionBufferBuilderPack pack = renderBuffers.fixedBufferPack();

                // The fixed-buffer pack is replaced here and is not put back after the call.
                if (ie.ip_getFixedBuffers() != pack) {
                    ie.ip_setFixedBuffers(pack);
                }
            }
        }

        try {
            original.call(prioritizeChunkUpdates, renderRegionCache, camera);
        }
        finally {
            // Runs in finally, so the dispatcher returns to its previous level even when
            // compilation throws. A null previousLevel means there is nothing to go back to.
            if (switched && previousLevel != null) {
                dispatcher.setLevel(previousLevel);
            }
        }
    }

}
