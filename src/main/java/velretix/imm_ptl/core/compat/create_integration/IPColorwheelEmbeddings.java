/*
 * Wraps every type check and field read against Colorwheel's embedded environment, so callers can
 * handle any VisualEmbedding without naming Colorwheel types. Each query answers neutrally for a
 * non-Colorwheel embedding: false, deleted, matrix index -1 or null.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.djefrey.colorwheel.engine.ClrwlEngine;
import dev.djefrey.colorwheel.engine.ShadowRenderContext;
import dev.djefrey.colorwheel.engine.TranslucentRenderContext;
import dev.djefrey.colorwheel.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.mixin_create.IPColorwheelEmbeddedAccessor;

/**
 * Checks on and reads from Colorwheel's {@code dev.djefrey.colorwheel.engine.embed.EmbeddedEnvironment}.
 */
final class IPColorwheelEmbeddings {
	private IPColorwheelEmbeddings() {
	}
	
	static boolean is(VisualEmbedding embedding) {
		return embedding instanceof EmbeddedEnvironment;
	}
	
	/**
	 * Whether the context is one of Colorwheel's translucent or shadow render contexts.
	 */
	static boolean isTranslucentOrShadowContext(RenderContext context) {
		return context instanceof TranslucentRenderContext || context instanceof ShadowRenderContext;
	}
	
	static boolean isEngine(Object engine) {
		return engine instanceof ClrwlEngine;
	}
	
	static boolean isDeleted(VisualEmbedding embedding) {
		// A non-Colorwheel embedding reads as deleted, the same as a removed Colorwheel one.
		return !(embedding instanceof EmbeddedEnvironment) || ((EmbeddedEnvironment) embedding).isDeleted();
	}
	
	static int matrixIndex(VisualEmbedding embedding) {
		// -1 is returned for any other embedding type.
		return embedding instanceof EmbeddedEnvironment ? ((EmbeddedEnvironment) embedding).matrixIndex : -1;
	}
	
	/**
	 * The engine of a Colorwheel embedding, read through {@link IPColorwheelEmbeddedAccessor};
	 * null for other embeddings.
	 */
	@Nullable
	static Object engine(VisualEmbedding embedding) {
		// The cast requires EmbeddedEnvironment instances to also implement
		// IPColorwheelEmbeddedAccessor; the instanceof check keeps it away from other embeddings.
		return embedding instanceof EmbeddedEnvironment
			? ((IPColorwheelEmbeddedAccessor) embedding).ip_getEngine()
			: null;
	}
	
	@Nullable
	static VisualEmbedding parent(VisualEmbedding embedding) {
		// Null for other embedding types; otherwise the accessor's parent, which may itself be
		// null as the annotation allows.
		return embedding instanceof EmbeddedEnvironment
			? ((IPColorwheelEmbeddedAccessor) embedding).ip_getParent()
			: null;
	}
}
