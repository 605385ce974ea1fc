/*
 * Wraps both flush methods of Iris's FullyBufferedMultiBufferSource so that the original flush
 * runs inside IPIrisBatchClip.aroundFlush. Only the untyped endBatch() then calls
 * IPIrisTranslucentDepth.afterEntityFlush, after aroundFlush has returned.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import net.irisshaders.batchedentityrendering.impl.TransparencyType;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.iris_compatibility.IPIrisTranslucentDepth;
import velretix.imm_ptl.core.compat.iris_integration.IPIrisBatchClip;

// Iris's buffered entity batches are flushed in endBatch / endBatchWithType; IPIrisBatchClip wraps
// each flush, and after a full flush IPIrisTranslucentDepth is notified.
@Mixin(value = FullyBufferedMultiBufferSource.class, remap = false)
public class MixinIrisBufferedSource_PortalClip {
	/**
	 * The descriptor endBatch()V selects only the no-argument overload; require = 0 lets loading
	 * continue if it is missing.
	 */
	@WrapMethod(method = "endBatch()V", require = 0)
	private void ip_clipDeferredFlush(Operation<Void> original) {
		IPIrisBatchClip.aroundFlush(() -> original.call());
		// Runs after the wrapped flush; if aroundFlush throws, this call is skipped.
		IPIrisTranslucentDepth.afterEntityFlush();
	}

	@WrapMethod(method = "endBatchWithType", require = 0)
	private void ip_clipDeferredTypedFlush(TransparencyType transparencyType, Operation<Void> original) {
		// The transparency type is passed to the original flush unchanged, and no depth notice
		// follows a typed flush.
		IPIrisBatchClip.aroundFlush(() -> original.call(transparencyType));
	}
}
