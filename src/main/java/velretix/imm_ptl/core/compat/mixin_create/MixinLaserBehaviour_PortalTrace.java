/*
 * A laser behaviour keeps the portal trace of its beam (IPLaserPortals.Holder), traced again at the
 * end of each tick while it casts; on the client the trace goes to IPLaserPortalsClient to be drawn.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.simulated_team.simulated.content.blocks.lasers.LaserBehaviour;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPLaserPortals;
import velretix.imm_ptl.core.compat.sable_integration.IPLaserPortalsClient;

@Mixin(value = LaserBehaviour.class, remap = false)
public abstract class MixinLaserBehaviour_PortalTrace implements IPLaserPortals.Holder {
    @Unique
    @Nullable
    private IPLaserPortals.Trace ip$trace;

    @Override
    @Nullable
    public IPLaserPortals.Trace ip$portalTrace() {
        return ip$trace;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void ip$tracePortals(CallbackInfo ci) {
        LaserBehaviour laser = (LaserBehaviour) (Object) this;
        Level level = laser.getWorld();
        if (level == null) {
            return;
        }
        Vec3 direction = Vec3.atLowerCornerOf(laser.getFacing().getNormal());
        ip$trace = laser.shouldCast() ? IPLaserPortals.trace(level, laser.getStart(), direction, laser.getRange()) : null;
        if (level.isClientSide()) {
            IPLaserPortalsClient.track(laser, ip$trace);
        }
    }
}
