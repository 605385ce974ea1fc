package velretix.imm_ptl.core.ducks;

import net.minecraft.world.entity.Entity;

/** On ServerPlayer: dismount and mount without the position request vanilla riding sends. */
public interface IEServerPlayerEntity {
    void ip_stopRidingWithoutTeleportRequest();

    void ip_startRidingWithoutTeleportRequest(Entity vehicle);
}
