/*
 * The end of each client tick: the client task list runs, then IPGlobal.PostClientTickEvent is
 * posted on the game bus.
 */
package velretix.imm_ptl.core.mixin.client;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.IPGlobal;

@Mixin(Minecraft.class)
public class MixinMinecraft_ClientTick {
    @Inject(method = "tick", at = @At("TAIL"))
    private void ip_afterClientTick(CallbackInfo ci) {
        IPGlobal.CLIENT_TASK_LIST.processTasks();
        NeoForge.EVENT_BUS.post(new IPGlobal.PostClientTickEvent());
    }
}
