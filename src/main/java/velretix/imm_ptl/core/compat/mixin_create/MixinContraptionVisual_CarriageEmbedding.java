/*
 * Ties each Create contraption visual to its entity for carriage crossing and straddle clipping.
 * The constructor hook stores the entity and registers the visual's Flywheel embedding with
 * IPCreateCarriageCrossingClient and IPFlywheelStraddleClip. setupStructure reports the
 * contraption about to be built. beginFrame traces the crossing at the frame's partial tick and
 * then asks for a rebuild if one is outdated. The stored entity is shared between these hooks, and
 * the frame hook does nothing until the constructor hook has set it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ClientContraption;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCrossingTrace;
import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

@Mixin(value = ContraptionVisual.class, remap = false)
public class MixinContraptionVisual_CarriageEmbedding {
	
	/**
	 * Shadowed so the constructor hook can hand the visual's own embedding to both registries.
	 */
	@Shadow
	@Final
	protected VisualEmbedding embedding;
	
	/**
	 * Stays null if the constructor injection was not applied; beginFrame checks for that case.
	 */
	@Unique
	private AbstractContraptionEntity ip_entity;
	
	/**
	 * TAIL is required because the final embedding field is only assigned inside the constructor,
	 * so it would not be ready earlier.
	 */
	@Inject(
		method = "<init>",
		at = @At("TAIL"),
		require = 0, expect = 0
	)
	private void ip_registerCarriageEmbedding(
		VisualizationContext ctx,
		AbstractContraptionEntity entity,
		float pt,
		CallbackInfo ci
	) {
		ip_entity = entity;
		IPCreateCarriageCrossingClient.registerEmbedding(
			embedding, entity
		);
		IPFlywheelStraddleClip.registerContraption(
			embedding, entity
		);
	}
	
	@Inject(
		method = "setupStructure",
		at = @At("HEAD"),
		require = 0, expect = 0
	)
	private void ip_noteStructureBuild(ClientContraption cc, CallbackInfo ci) {
		IPCreateCarriageCrossingClient.onStructureBuilt(
			((IPClientContraptionAccessor) cc).ip_getContraption()
		);
	}
	
	@Inject(
		method = "beginFrame",
		at = @At("HEAD"),
		require = 0, expect = 0
	)
	private void ip_rebuildIfOutdated(DynamicVisual.Context ctx, CallbackInfo ci) {
		// Both calls use the same stored entity. The trace takes this frame's partial tick, and
		// the rebuild check follows it.
		if (ip_entity != null) {
			IPCreateCrossingTrace.embedded(ip_entity, ctx.partialTick());
			IPCreateCarriageCrossingClient.rebuildIfOutdated(ip_entity);
		}
	}
}
