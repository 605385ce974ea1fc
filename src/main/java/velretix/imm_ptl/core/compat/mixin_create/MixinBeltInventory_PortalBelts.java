/*
 * Lets items at the end of a Create belt that faces a portal continue to the belt input on the far
 * side of that portal. ip$exit() looks up the portal exit and caches it, and every hook below
 * reads that cache. resolveEnding is handled first: it clears ip$toPlane and may report the end as
 * blocked. The behaviour lookups in resolveEnding and tick then fall back to the far input and set
 * ip$toPlane. In tick, that flag turns the ending margin into a run up to the plane, and insertion
 * into the far input uses the far facing. On the client, each tick also records the belt's items
 * for drawing.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBelts;

/// Lets a belt's items continue through a portal: the belt's end is resolved against the input on
/// the far side of the portal, and items are handed over there.
@Mixin(value = BeltInventory.class, remap = false)
public abstract class MixinBeltInventory_PortalBelts {
    /**
     * Shadowed state of the target inventory. items and toInsert are passed on so the plane check
     * can see both the items on the belt and the ones still waiting to be inserted.
     */
    @Shadow
    @Final
    BeltBlockEntity belt;
    @Shadow
    boolean beltMovementPositive;
    @Shadow
    @Final
    private List<TransportedItemStack> items;
    @Shadow
    @Final
    List<TransportedItemStack> toInsert;
    @Shadow
    TransportedItemStack lazyClientItem;
    
    /**
     * Cached exit for the current tick and direction. ip$runOnToPlane, ip$farCanInsert and
     * ip$handOver read this field directly without refreshing it, so they depend on ip$exit()
     * having already run earlier in the same tick.
     */
    @Unique
    private IPCreatePortalBelts.Exit ip$exit;
    /**
     * -1 is also the time used when there is no level. So with no level and an unchanged
     * direction, the cached null is returned without a new lookup.
     */
    @Unique
    private long ip$exitTick = -1;
    @Unique
    private boolean ip$exitPositive;
    @Unique
    private boolean ip$toPlane;
    
    /**
     * Recomputes whenever the game time or the movement direction differs from the cached pair.
     * For example, the first call at tick 100 with positive movement does a lookup, later calls in
     * tick 100 reuse it, and a direction flip within tick 100 looks it up again.
     */
    @Unique
    private IPCreatePortalBelts.Exit ip$exit() {
        var level = belt.getLevel();
        long now = level == null ? -1 : level.getGameTime();
        // cached per game tick and movement direction
        if (now != ip$exitTick || ip$exitPositive != beltMovementPositive) {
            ip$exitTick = now;
            ip$exitPositive = beltMovementPositive;
            ip$exit = level == null ? null : IPCreatePortalBelts.exit(belt, beltMovementPositive);
        }
        return ip$exit;
    }
    
    @Inject(
        method = "tick",
        at = @At("HEAD")
    )
    private void ip$noteForDrawing(CallbackInfo ci) {
        // Only client levels with non-virtual belts record items; server and virtual belts skip
        // this.
        if (belt.getLevel() != null && belt.getLevel().isClientSide && !belt.isVirtual()) {
            IPCreatePortalBelts.noteClientItems(belt, items, lazyClientItem);
        }
    }
    
    @Inject(
        method = "canInsertAtFromSide",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ip$spacingAtPlane(
        int segment, Direction side, CallbackInfoReturnable<Boolean> cir
    ) {
        // Create's own check is replaced only when handingThrough returns an exit for this side
        // and that side is the belt's movement facing. The answer is then true exactly when the
        // plane position for this segment is free.
        var exit = IPCreatePortalBelts.handingThrough(belt.getLevel(), side);
        if (exit != null && belt.getMovementFacing() == side) {
            cir.setReturnValue(
                !IPCreatePortalBelts.occupiedAtPlane(
                    exit, segment, beltMovementPositive, items, toInsert
                )
            );
        }
    }
    
    /// While the far side's block isn't loaded, the belt's end is reported as blocked so the items
    /// wait instead of leaving the belt
    @Inject(method = "resolveEnding", at = @At("HEAD"), cancellable = true)
    private void ip$waitForFarSide(CallbackInfoReturnable<Object> cir) {
        // Cleared on every resolution so a far input found earlier cannot leave the flag set;
        // ip$farInput sets it again if the far input is used this time.
        ip$toPlane = false;
        var exit = ip$exit();
        // Checked on the server only. If ENDING_BLOCKED is null, the wait is skipped and Create
        // resolves the ending as usual.
        if (exit != null && !belt.getLevel().isClientSide
            && !exit.farLevel().isLoaded(exit.farPos())
            && IPCreatePortalBelts.ENDING_BLOCKED != null) {
            cir.setReturnValue(IPCreatePortalBelts.ENDING_BLOCKED);
        }
    }
    
    /// When no belt input is found next to the belt's end, the input behind the portal is used
    @WrapOperation(
        method = {"resolveEnding", "tick"},
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/foundation/blockEntity/behaviour/BlockEntityBehaviour;get(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lcom/simibubi/create/foundation/blockEntity/behaviour/BehaviourType;)Lcom/simibubi/create/foundation/blockEntity/behaviour/BlockEntityBehaviour;"
        )
    )
    private BlockEntityBehaviour ip$farInput(
        BlockGetter world, BlockPos pos, BehaviourType<?> type,
        Operation<BlockEntityBehaviour> original
    ) {
        // The belt's own neighbour is asked first. Any result other than a missing
        // DirectBeltInputBehaviour, including null for other behaviour types, is returned
        // unchanged.
        var own = original.call(world, pos, type);
        if (own != null || type != DirectBeltInputBehaviour.TYPE) {
            return own;
        }
        var exit = ip$exit();
        var far = exit == null ? null : IPCreatePortalBelts.farInput(exit);
        if (far != null) {
            // Tells ip$runOnToPlane that this ending leads through the portal.
            ip$toPlane = true;
        }
        return far;
    }
    
    /// Items handed to a far input run on up to the portal plane instead of stopping at the margin
    @ModifyExpressionValue(
        method = "tick",
        at = @At(
            value = "FIELD",
            target = "Lcom/simibubi/create/content/kinetics/belt/transport/BeltInventory$Ending;margin:F"
        )
    )
    private float ip$runOnToPlane(float margin) {
        // The margin becomes the negated nearGap, so a nearGap of 0.3 gives -0.3. Without a far
        // input, Create's own margin is kept.
        return ip$toPlane && ip$exit != null ? -ip$exit.nearGap() : margin;
    }
    
    /// Far inputs are asked with the facing on the far side of the portal
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/belt/behaviour/DirectBeltInputBehaviour;canInsertFromSide(Lnet/minecraft/core/Direction;)Z"
        )
    )
    private boolean ip$farCanInsert(
        DirectBeltInputBehaviour input, Direction side,
        Operation<Boolean> original
    ) {
        return original.call(
            input,
            IPCreatePortalBelts.isFar(ip$exit, input) ? ip$exit.farFacing() : side
        );
    }
    
    /// Hands items over to a far input; when something was taken, it is placed at the portal plane
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/belt/behaviour/DirectBeltInputBehaviour;handleInsertion(Lcom/simibubi/create/content/kinetics/belt/transport/TransportedItemStack;Lnet/minecraft/core/Direction;Z)Lnet/minecraft/world/item/ItemStack;"
        )
    )
    private ItemStack ip$handOver(
        DirectBeltInputBehaviour input, TransportedItemStack stack, Direction insertedFrom,
        boolean simulate, Operation<ItemStack> original
    ) {
        // Copied to a local so the lambda below captures a fixed exit.
        var exit = this.ip$exit;
        if (!IPCreatePortalBelts.isFar(exit, input)) {
            return original.call(input, stack, insertedFrom, simulate);
        }
        // The stack reference from before insertion, compared with the remainder to tell whether
        // anything was taken.
        var before = stack.stack;
        // The original insertion runs inside handing, with the far facing in place of the near
        // side.
        var remainder = IPCreatePortalBelts.handing(
            exit, () -> original.call(input, stack, exit.farFacing(), simulate)
        );
        // Simulated calls and remainders that still match the original stack place nothing; only a
        // real transfer that took items moves the result to the plane.
        if (!simulate && !ItemStack.matches(remainder, before)) {
            IPCreatePortalBelts.placeAtPlane(exit, input);
        }
        return remainder;
    }
}
