/*
 * The camera at the local player's eyes: while the player's seat is partway through a portal and
 * the eye has passed its plane, the camera is pulled back behind the plane to the seated view's
 * origin (IPSeatedView.of), so the frame looks through that portal.
 */
package velretix.imm_ptl.core.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.IPSeatedView;

@Mixin(Camera.class)
public abstract class MixinCamera_SeatedView {
    @Shadow
    public abstract void setPosition(Vec3 position);

    @Inject(method = "setup", at = @At("TAIL"))
    private void ip_seatedView(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick, CallbackInfo ci) {
        IPSeatedView.View view = entity == Minecraft.getInstance().player ? IPSeatedView.of(partialTick) : null;
        if (view != null) {
            setPosition(view.origin());
        }
    }
}
