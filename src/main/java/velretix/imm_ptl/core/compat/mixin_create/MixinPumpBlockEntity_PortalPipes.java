/*
 * Lets Create's pump treat portals as part of its pipe network. A face with no pipe beyond it that
 * lies on a portal becomes a valid endpoint. Positions beyond the world edge count as loaded when
 * a portal is there. Each addPressure made during distribution is followed by
 * IPCreatePortalPipes.afterPumpPressure, so the pressure can continue through a portal. After
 * distribution, the pump's own face is also passed on when no pipe sits on that side. The two
 * shadowed methods supply the pull direction for a side.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries a pump's pressure through portals.
 */
@Mixin(value = PumpBlockEntity.class, remap = false)
public abstract class MixinPumpBlockEntity_PortalPipes {

    @Shadow
    protected abstract boolean isFront(net.minecraft.core.Direction side);

    @Shadow
    public abstract boolean isPullingOnSide(boolean front);

    /**
     * A face with no pipe beyond it that lies on a portal counts as a valid endpoint.
     */
    @Inject(method = "hasReachedValidEndpoint", at = @At("HEAD"), cancellable = true)
    private void ip$portalEndpoint(
        net.minecraft.world.level.LevelAccessor world,
        net.createmod.catnip.math.BlockFace blockFace,
        boolean pull,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Both conditions must hold. A connected pipe, or a face that is not on a portal, leaves
        // the original endpoint logic to run.
        if (com.simibubi.create.content.fluids.FluidPropagator.getPipe(
            world, blockFace.getConnectedPos()
        ) == null
            && velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes
            .isPortalFace(world, blockFace.getPos(), blockFace.getFace())
        ) {
            // Cancels the original check regardless of the pull flag.
            cir.setReturnValue(true);
        }
    }

    @WrapOperation(
        method = "distributePressureTo",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isLoaded(Lnet/minecraft/core/BlockPos;)Z")
    )
    private boolean ip$portalBeyondWorldEdge(
        net.minecraft.world.level.Level world, net.minecraft.core.BlockPos pos, Operation<Boolean> original
    ) {
        // The original check runs first, and the portal test runs only for positions it reports as
        // unloaded, so loaded positions behave as before.
        return original.call(world, pos)
            || velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes
            .isPortalBeyondWorldEdge(world, pos);
    }

    @WrapOperation(
        method = "distributePressureTo",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/fluids/FluidTransportBehaviour;addPressure(Lnet/minecraft/core/Direction;ZF)V"
        )
    )
    private void ip$mirrorThroughPortals(
        com.simibubi.create.content.fluids.FluidTransportBehaviour pipe,
        net.minecraft.core.Direction side,
        boolean inbound,
        float pressure,
        Operation<Void> original,
        @Local(ordinal = 0) java.util.Map<net.minecraft.core.BlockPos, net.createmod.catnip.data.Pair<Integer, java.util.Map<net.minecraft.core.Direction, Boolean>>> pipeGraph
    ) {
        // The regular pressure is always applied before any portal copy.
        original.call(pipe, side, inbound, pressure);
        // pipeGraph is the first Map local of distributePressureTo. The Integer first value of a
        // pipe's entry becomes the last argument of afterPumpPressure, and pipes without an entry
        // get no portal copy.
        var node = pipeGraph.get(pipe.getPos());
        if (node != null) {
            velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes
                .afterPumpPressure(pipe, side, inbound, pressure, node.getFirst());
        }
    }

    /**
     * When no pipe sits on the given side, passes the pump's own pressure on that side
     * through portals.
     */
    @Inject(method = "distributePressureTo", at = @At("TAIL"))
    private void ip$mirrorFromOwnFace(net.minecraft.core.Direction side, CallbackInfo ci) {
        var pump = (PumpBlockEntity) (Object) this;
        var pos = pump.getBlockPos();
        // Stops on a null level, or when a pipe sits next to the pump on this side; such a pipe is
        // handled only through the wrapped addPressure path.
        if (pump.getLevel() == null || com.simibubi.create.content.fluids.FluidPropagator.getPipe(
            pump.getLevel(), pos.relative(side)
        ) != null) {
            return;
        }
        // Uses the transport behaviour found at the pump's own position, with the magnitude of its
        // speed as pressure and 0 as the last argument. For example, a speed of -64 gives a
        // pressure of 64.
        var own = com.simibubi.create.content.fluids.FluidPropagator.getPipe(pump.getLevel(), pos);
        // isFront turns the side into front or back, and isPullingOnSide turns that into the
        // inbound flag.
        if (own != null) {
            velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipes
                .afterPumpPressure(own, side, isPullingOnSide(isFront(side)), Math.abs(pump.getSpeed()), 0);
        }
    }
}
