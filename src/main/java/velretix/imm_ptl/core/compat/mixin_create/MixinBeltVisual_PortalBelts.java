/*
 * Adjusts Create's instanced belt visual next to a portal. During construction, the partial lookup
 * records the portal side and swaps in straight pieces, and two extra half instances are built at
 * the constructor's tail. On each update, the current portal side and mode are compared with
 * ip$portalSide and ip$headOn. Depending on what changed, the halves are rebuilt, the belt pieces
 * and halves are both rebuilt, or the halves are only set up again. Light updates and deletion of
 * the visual are passed on to the halves. ip$setupHalf and ip$remakeParts read ip$portalSide, so
 * it must be set before they run.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltVisual;
import com.simibubi.create.content.processing.burner.ScrollInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltLook;

/// Adjusts the instanced belt visual next to a portal: the belt uses straight pieces and gets two
/// extra half pieces on the portal side.
@Mixin(value = BeltVisual.class, remap = false)
public abstract class MixinBeltVisual_PortalBelts extends KineticBlockEntityVisual<BeltBlockEntity> {
    
    /**
     * Only lets the class compile against the superclass constructor; mixin classes are never
     * instantiated themselves.
     */
    private MixinBeltVisual_PortalBelts(
        VisualizationContext context, BeltBlockEntity blockEntity, float partialTick
    ) {
        super(context, blockEntity, partialTick);
    }
    
    /**
     * Scrolling belt pieces of the target visual; ip$remakeParts replaces elements 0 and 1 in
     * place.
     */
    @Shadow
    @Final
    protected ScrollInstance[] belts;
    
    /// sets up a scrolling belt piece
    @Shadow
    protected abstract ScrollInstance setup(ScrollInstance belt, boolean bottom, SpriteShiftEntry sprite);
    
    /// the portal side the current models were made for
    @Unique
    private Direction ip$portalSide;
    /**
     * Two instances, index 0 bottom and index 1 top, or null whenever there is no portal side.
     */
    @Unique
    private ScrollInstance[] ip$halves;
    /**
     * Whether the halves were last built in APART mode, which decides their model and how far they
     * are shifted.
     */
    @Unique
    private boolean ip$headOn;
    
    @WrapOperation(
        method = "<init>",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/belt/BeltRenderer;getBeltPartial(ZZZZ)Ldev/engine_room/flywheel/lib/model/baked/PartialModel;"
        )
    )
    private PartialModel ip$straightAtPortal(
        boolean diagonal, boolean start, boolean end, boolean bottom,
        Operation<PartialModel> original
    ) {
        // Set on every partial lookup in the constructor, so the value left behind is the one from
        // the last lookup.
        ip$portalSide = IPCreatePortalBeltLook.portalSide(level, pos, blockState);
        return ip$portalSide != null
            ? IPCreatePortalBeltLook.straight(bottom)
            : original.call(diagonal, start, end, bottom);
    }
    
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ip$addHalves(CallbackInfo ci) {
        ip$makeHalves();
    }
    
    /// remakes the models when the portal side or mode changed, otherwise refreshes the halves
    @Inject(method = "update", at = @At("TAIL"))
    private void ip$updateHalves(float partialTick, CallbackInfo ci) {
        var side = IPCreatePortalBeltLook.portalSide(level, pos, blockState);
        // Head-on only when there is a portal side and the mode is APART.
        boolean headOn = side != null
            && IPCreatePortalBeltLook.mode(level, pos) == IPCreatePortalBeltLook.Mode.APART;
        // Same side but a different mode: the belt pieces stay straight either way, so only the
        // halves are rebuilt.
        if (side == ip$portalSide && headOn != ip$headOn) {
            ip$deleteHalves();
            ip$makeHalves();
        } else if (side != ip$portalSide) {
            // the side changed: remake the belt pieces and the halves
            ip$portalSide = side;
            ip$deleteHalves();
            ip$remakeParts();
            ip$makeHalves();
        } else if (ip$halves != null) {
            // Nothing changed, so the halves are set up again with the current colour and
            // position.
            for (int half = 0; half < ip$halves.length; half++) {
                ip$setupHalf(ip$halves[half], half == 0);
            }
        }
    }
    
    @Inject(method = "updateLight", at = @At("TAIL"))
    private void ip$lightHalves(float partialTick, CallbackInfo ci) {
        if (ip$halves != null) {
            relight((FlatLit[]) ip$halves);
        }
    }
    
    @Inject(method = "_delete", at = @At("TAIL"))
    private void ip$deleteHalvesWithVisual(CallbackInfo ci) {
        ip$deleteHalves();
    }
    
    @Unique
    private void ip$makeHalves() {
        // Halves must not exist without a side, because ip$setupHalf reads ip$portalSide.
        if (ip$portalSide == null) {
            ip$halves = null;
            return;
        }
        var facing = blockState.getValue(BeltBlock.HORIZONTAL_FACING);
        // Create's belt yaw plus 180 degrees on the X axis. For example, NORTH gives 180 and EAST
        // gives 270 + 180 = 450.
        float yRotation = facing.toYRot() + (facing.getAxis() == Direction.Axis.X ? 180 : 0);
        // Stored so ip$updateHalves can detect a change of mode.
        ip$headOn = IPCreatePortalBeltLook.mode(level, pos) == IPCreatePortalBeltLook.Mode.APART;
        var part = blockState.getValue(BeltBlock.PART);
        ip$halves = new ScrollInstance[2];
        for (int half = 0; half < 2; half++) {
            boolean bottom = half == 0;
            // head-on halves use Create's end pieces, otherwise straight pieces
            PartialModel partial = ip$headOn
                ? BeltRenderer.getBeltPartial(
                    false, part == BeltPart.START, part == BeltPart.END, bottom
                )
                : IPCreatePortalBeltLook.straight(bottom);
            // head-on halves are cut on the side facing away from the portal
            ip$halves[half] = instancerProvider()
                .instancer(
                    AllInstanceTypes.SCROLLING,
                    velretix.imm_ptl.core.compat.create_integration.IPCreatePortalBeltLook.halfModel(partial, yRotation, ip$headOn ? ip$portalSide.getOpposite() : ip$portalSide)
                )
                .createInstance();
            ip$setupHalf(ip$halves[half], bottom);
        }
        relight((FlatLit[]) ip$halves);
    }
    
    @Unique
    private void ip$setupHalf(ScrollInstance half, boolean bottom) {
        // An empty colour is passed on as null to the sprite lookup.
        var color = blockEntity.color.orElse(null);
        setup(half, bottom, BeltRenderer.getSpriteShiftEntry(color, false, bottom));
        // moved one block towards the portal, or just under half a block when head-on
        float shift = ip$headOn ? 0.49f : 1f;
        // With the portal on EAST (step x 1, z 0), the half moves to x + 1, or x + 0.49 when
        // head-on; Y never changes.
        half.position(
            getVisualPosition().getX() + ip$portalSide.getStepX() * shift,
            getVisualPosition().getY(),
            getVisualPosition().getZ() + ip$portalSide.getStepZ() * shift
        );
        if (ip$headOn) {
            // When head-on, the bottom half gets 1.0 and the top half 0.5 as the second offset
            // argument.
            half.offset(0, (bottom ? 0.5f : 0) + 0.5f);
        }
        // Flags the instance so its new data is used.
        half.setChanged();
    }
    
    @Unique
    private void ip$deleteHalves() {
        if (ip$halves != null) {
            for (var half : ip$halves) {
                half.delete();
            }
            // Cleared so later relights and deletes skip the halves.
            ip$halves = null;
        }
    }
    
    /// Replaces belts[0] and belts[1] with pieces fitting the current portal side
    @Unique
    private void ip$remakeParts() {
        // Visuals without exactly two belt pieces are left as built.
        if (belts.length != 2) {
            return;
        }
        var part = blockState.getValue(BeltBlock.PART);
        var color = blockEntity.color.orElse(null);
        for (int half = 0; half < 2; half++) {
            boolean bottom = half == 0;
            PartialModel partial = ip$portalSide != null
                ? IPCreatePortalBeltLook.straight(bottom)
                : BeltRenderer.getBeltPartial(
                    false, part == BeltPart.START, part == BeltPart.END, bottom
                );
            // The old instance is deleted before it is replaced so it does not stay drawn.
            belts[half].delete();
            belts[half] = setup(
                instancerProvider().instancer(AllInstanceTypes.SCROLLING, Models.partial(partial)).createInstance(),
                bottom,
                BeltRenderer.getSpriteShiftEntry(color, false, bottom)
            );
        }
        // The new instances start without light data, so they are relit together.
        this.relight((FlatLit[]) belts);
    }
}
