/*
 * Gives every Create kinetic block entity the portal drive state of IPPortalShaftEnd, saved with
 * it. Capacity booked from the far side of a portal adds to what the shaft provides to its network,
 * and load booked from there to what it applies; a shaft that starts asks IPCreatePortalShafts to
 * look for a portal pair; on the client its network's phase shift across a portal
 * (IPCreatePortalShaftPhase) adds to its rotation angle offset.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftPhase;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShafts;
import velretix.imm_ptl.core.compat.create_integration.IPPortalShaftEnd;

/**
 * Adds four portal fields to Create's kinetic block entity and exposes Create's own source,
 * capacity and stress to the shared IPPortalShaftEnd interface; the portal capacity and load are
 * folded into Create's stress sums below, so they count only when the network recomputes.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class MixinKineticBlockEntity_PortalShafts implements IPPortalShaftEnd {
    @Shadow
    public BlockPos source;
    @Shadow
    protected float capacity;
    @Shadow
    protected float stress;

    /**
     * Speed of the face fed through the portal; zero means no portal drive, whatever the side
     * says.
     */
    @Unique
    private float ip$portalSpeed;
    /**
     * Side of this block that faces the portal; null when none is set.
     */
    @Unique
    private Direction ip$portalSide;
    @Unique
    private float ip$portalCapacity;
    @Unique
    private float ip$portalLoad;

    @Override
    public boolean ip$hasPortalState() {
        // True if any field differs from its default (zero or null), so write can skip the tag
        // entirely for an ordinary shaft.
        return ip$portalSpeed != 0 || ip$portalSide != null || ip$portalCapacity != 0 || ip$portalLoad != 0;
    }

    @Override
    public float ip$getPortalSpeed() {
        return ip$portalSpeed;
    }

    @Override
    public void ip$setPortalSpeed(float faceSpeed) {
        ip$portalSpeed = faceSpeed;
    }

    @Override
    public Direction ip$getPortalSide() {
        return ip$portalSide;
    }

    @Override
    public void ip$setPortalSide(Direction side) {
        ip$portalSide = side;
    }

    @Override
    public boolean ip$isPortalDriven() {
        // Driven only when a side and a nonzero speed are set and the neighbour on that side is
        // the network source: a shaft at (0,64,0) with side EAST counts only while source is
        // (1,64,0).
        return ip$portalSide != null && ip$portalSpeed != 0
            && ((KineticBlockEntity) (Object) this).getBlockPos().relative(ip$portalSide).equals(source);
    }

    @Override
    public float ip$getPortalCapacity() {
        return ip$portalCapacity;
    }

    @Override
    public void ip$setPortalCapacity(float capacity) {
        ip$portalCapacity = capacity;
    }

    @Override
    public float ip$getPortalLoad() {
        return ip$portalLoad;
    }

    @Override
    public void ip$setPortalLoad(float load) {
        ip$portalLoad = load;
    }

    @Override
    public float ip$getNetworkCapacity() {
        return capacity;
    }

    @Override
    public float ip$getNetworkStress() {
        return stress;
    }

    @ModifyReturnValue(method = "calculateAddedStressCapacity", at = @At("RETURN"))
    private float ip$addPortalCapacity(float own) {
        // Capacity booked from the far side adds to the shaft's own: 8 own plus 16 booked gives
        // 24.
        return own + ip$portalCapacity;
    }

    @ModifyReturnValue(method = "calculateStressApplied", at = @At("RETURN"))
    private float ip$addPortalLoad(float own) {
        // Load is added the same way, so the far side's stress is charged to this network.
        return own + ip$portalLoad;
    }

    @ModifyReturnValue(method = "getRotationAngleOffset", at = @At("RETURN"))
    private int ip$addPortalPhase(int own) {
        // The phase shift across the portal is added in whole units to Create's own offset, so
        // both halves of the shaft turn in step.
        return own + IPCreatePortalShaftPhase.extraOffset((KineticBlockEntity) (Object) this);
    }

    @Inject(method = "initialize", at = @At("TAIL"))
    private void ip$lookForPortalPair(CallbackInfo ci) {
        // At TAIL, so Create's own initialize has already run before the pair search starts.
        IPCreatePortalShafts.onInitialize((KineticBlockEntity) (Object) this);
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void ip$writePortalState(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (ip$hasPortalState()) {
            CompoundTag portal = new CompoundTag();
            portal.putFloat("Speed", ip$portalSpeed);
            if (ip$portalSide != null) {
                // The side is stored as its 3D data index and omitted when null, so read can tell
                // "no side" from index 0.
                portal.putInt("Side", ip$portalSide.get3DDataValue());
            }
            portal.putFloat("Capacity", ip$portalCapacity);
            portal.putFloat("Load", ip$portalLoad);
            tag.put("IPPortalDrive", portal);
        }
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void ip$readPortalState(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // A tag without IPPortalDrive yields an empty compound whose floats read as 0, so a
        // missing entry resets all four fields instead of keeping stale values.
        CompoundTag portal = tag.getCompound("IPPortalDrive");
        ip$portalSpeed = portal.getFloat("Speed");
        // The contains check keeps an absent side as null rather than turning it into the
        // direction with index 0.
        ip$portalSide = portal.contains("Side") ? Direction.from3DDataValue(portal.getInt("Side")) : null;
        ip$portalCapacity = portal.getFloat("Capacity");
        ip$portalLoad = portal.getFloat("Load");
    }
}
