// Stand-in for Sable's client mod class: the client adds the ships the server starts tracking for it,
// builds their render data once their plot is sent (finalize), drops those it stops tracking and
// handles their pose snapshots, and after each client tick the ships of the player's level move on
// their snapshots.
package dev.ryanhcode.sable.neoforge;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundFinalizeSubLevelPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod(value = "sable", dist = Dist.CLIENT)
public final class SableClientNeoForge {
    public SableClientNeoForge() {
        new PayloadRegistrar().playToClient(ClientboundSableSnapshotDualPacket.TYPE,
            (payload, context) -> payload.handle(() -> Minecraft.getInstance().level))
            .playToClient(ClientboundStartTrackingSubLevelPacket.TYPE,
                (payload, context) -> payload.handle(() -> Minecraft.getInstance().level))
            .playToClient(ClientboundFinalizeSubLevelPacket.TYPE, (payload, context) -> payload.handle(() -> Minecraft.getInstance().level))
            .playToClient(ClientboundStopTrackingSubLevelPacket.TYPE, (payload, context) -> payload.handle(() -> Minecraft.getInstance().level));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            if (Minecraft.getInstance().level != null && ClientSubLevelContainer.getContainer(Minecraft.getInstance().level) instanceof ClientSubLevelContainer container) {
                container.tick();
            }
        });
    }
}
