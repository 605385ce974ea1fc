/*
 * Redirects how a Sable client sub-level reports its pose and light while the straddle code is
 * active. Both renderPose overloads first honour a projection override from IPStraddleRender, then
 * a pose followed by the handoff latch, and fall back to Sable's own pose when both give null. The
 * tick's interpolator pointer is routed through the latch. While projecting, the sky light scale
 * and the per-vertex light are swapped for far-half values. It also implements IPClientSubLevelExt
 * so that other code can force a fresh render pose.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPClientSubLevelExt;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPFarHalfSkyLightmap;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

@Mixin(value = ClientSubLevel.class, remap = false)
public class MixinSableClientSubLevel_StraddlePose implements IPClientSubLevelExt {

    @Shadow
    private float lastRenderPosePartialTick;

    /**
     * Invalidates the cached render-pose partial tick, so the next render pose is
     * computed afresh.
     */
    @Override
    public void ip_invalidateRenderPose() {
        // -1 lies outside the [0, 1] range of a game-timer partial tick, so it never equals the
        // next partial tick passed in.
        lastRenderPosePartialTick = -1f;
    }

    /**
     * Lets {@link IPStraddleHandoffLatch#adjustPointer} adjust the time pointer handed to
     * the snapshot interpolator's tick.
     */
    @ModifyArg(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/network/client/SubLevelSnapshotInterpolator;tick(D)V"
        ),
        require = 0
    )
    private double ip_handoffTimeline(double handedOffTickPointer) {
        // The (Object) cast lets the mixin pass itself as the ClientSubLevel it is merged into.
        // Whatever adjustPointer returns is what the interpolator ticks with.
        return IPStraddleHandoffLatch.adjustPointer((ClientSubLevel) (Object) this, handedOffTickPointer);
    }

    /**
     * While projecting, replaces the sky light scale with
     * {@link IPStraddleRender#farHalfSkyLight} when that returns a non-negative value.
     */
    @Inject(method = "getLatestSkyLightScale", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_farHalfSkyLight(CallbackInfoReturnable<Integer> cir) {
        if (IPStraddleRender.isProjecting()) {
            int skyLight = IPStraddleRender
                .farHalfSkyLight((ClientSubLevel) (Object) this);
            // A negative result means there is no far-half value, and Sable's own sky light scale
            // is returned.
            if (skyLight >= 0) {
                cir.setReturnValue(skyLight);
            }
        }
    }

    /**
     * Per-vertex twin of {@link #ip_farHalfSkyLight}: while projecting, replaces the packed
     * light with {@link IPFarHalfSkyLightmap#farHalfPackedLight} when that changes it.
     */
    @Inject(method = "scaleLightColor", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_farHalfLightColor(int packedLight, CallbackInfoReturnable<Integer> cir) {
        if (IPStraddleRender.isProjecting()) {
            ClientSubLevel self = (ClientSubLevel) (Object) this;
            
            int farHalf = IPFarHalfSkyLightmap.farHalfPackedLight(self, packedLight);

            // When the far-half light equals the input, the call is not cancelled, and Sable's own
            // scaling runs on the light.
            if (farHalf != packedLight) {
                cir.setReturnValue(farHalf);
            }
        }
    }

    @Inject(
        method = "renderPose()Ldev/ryanhcode/sable/companion/math/Pose3dc;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_projectedPose(
        CallbackInfoReturnable<Pose3dc> cir
    ) {
        // the projection override wins over the handoff latch
        if (IPStraddleRender.isProjecting()) {
            // A null override falls through to the latch instead of ending the lookup.
            Pose3dc drive =
                IPStraddleRender.overridePose((ClientSubLevel) (Object) this);
            if (drive != null) {
                cir.setReturnValue(drive);
                return;
            }
        }
        
        // samples at the current game-time partial tick
        final Pose3dc followed = IPStraddleHandoffLatch
            .followedPose(
                (ClientSubLevel) (Object) this,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true),
                true
            );
        // With no followed pose either, the method body runs and returns Sable's own render pose.
        if (followed != null) {
            cir.setReturnValue(followed);
        }
    }

    /**
     * Same order as the no-argument overload, but the latch samples at the caller's partial tick
     * and receives false instead of true.
     */
    @Inject(
        method = "renderPose(F)Ldev/ryanhcode/sable/companion/math/Pose3dc;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_projectedPoseAt(
        final float partialTick,
        CallbackInfoReturnable<Pose3dc> cir
    ) {
        if (IPStraddleRender.isProjecting()) {
            Pose3dc drive =
                IPStraddleRender.overridePose((ClientSubLevel) (Object) this);
            if (drive != null) {
                cir.setReturnValue(drive);
                return;
            }
        }
        
        final Pose3dc followed = IPStraddleHandoffLatch
            .followedPose((ClientSubLevel) (Object) this, partialTick, false);
        if (followed != null) {
            cir.setReturnValue(followed);
        }
    }
}
