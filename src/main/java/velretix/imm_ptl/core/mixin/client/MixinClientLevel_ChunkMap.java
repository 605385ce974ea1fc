/*
 * Client worlds keep their chunks in IP's client chunk map.
 */
package velretix.imm_ptl.core.mixin.client;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap;

/**
 * Runs at RETURN, so it replaces the chunk cache the constructor already built. Anything that read
 * chunkSource during construction saw that first cache. Every access after construction sees the
 * ImmPtlClientChunkMap, which is built around this same level.
 */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevel_ChunkMap {
    @Shadow
    @Final
    @Mutable
    private ClientChunkCache chunkSource;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void ip_useChunkMap(CallbackInfo ci) {
        chunkSource = new ImmPtlClientChunkMap((ClientLevel) (Object) this);
    }
}
