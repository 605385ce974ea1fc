/*
 * Tells IPSablePlotPoses which level a Create contraption visual belongs to by calling enterVisual
 * with the entity's level. This happens at the start of setEmbeddingMatrices and at the start of
 * beginFrame. The class extends AbstractEntityVisual only to reach the inherited entity field.
 * Priority 900, below the default, means this mixin is applied before default-priority mixins on
 * ContraptionVisual.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractEntityVisual;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPSablePlotPoses;

// Notes the entity's level for IPSablePlotPoses before the embedding matrices
// are set and at the start of each frame.
@Mixin(value = ContraptionVisual.class, remap = false, priority = 900)
public abstract class MixinContraptionVisual_PoseLevel
extends AbstractEntityVisual<AbstractContraptionEntity> {
	
	/**
	 * Only present because the superclass has no no-argument constructor; it forwards its
	 * arguments to super.
	 */
	public MixinContraptionVisual_PoseLevel(
		VisualizationContext ctx, AbstractContraptionEntity entity, float pt
	) {
		super(ctx, entity, pt);
	}
	
	@Inject(
		method = "setEmbeddingMatrices",
		at = @At("HEAD"),
		require = 0, expect = 0
	)
	private void ip_noteLevel(float partialTick, CallbackInfo ci) {
		// HEAD makes sure the level is noted before any embedding matrices are computed.
		IPSablePlotPoses.enterVisual(((AbstractContraptionEntity) entity).level());
	}
	
	@Inject(
		method = "beginFrame",
		at = @At("HEAD"),
		require = 0, expect = 0
	)
	private void ip_noteLevelForFrame(DynamicVisual.Context context, CallbackInfo ci) {
		// Notes the level again each frame, so per-frame work is not left with another visual's
		// level.
		IPSablePlotPoses.enterVisual(((AbstractContraptionEntity) entity).level());
	}
}
