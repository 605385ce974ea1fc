// Stand-in for Pym's ScaleHandshake: each client tick the client asks the server for the scale of
// every ship of its level it was not sent one for.
package com.misterblusky9.pym.internal.client;

import com.misterblusky9.pym.internal.network.ScaleNetwork;
import com.misterblusky9.pym.internal.scale.ScaleState;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public final class ScaleHandshake {
    private ScaleHandshake() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        SubLevelContainer container = minecraft.level != null ? SubLevelContainer.getContainer(minecraft.level) : null;
        if (container == null || minecraft.getConnection() == null) {
            return;
        }
        for (SubLevel ship : container.getAllSubLevels()) {
            if (Double.isNaN(ScaleState.sentScale(ship.getUniqueId()))) {
                minecraft.getConnection().send(new ServerboundCustomPayloadPacket(new ScaleNetwork.ScaleRequestPayload(ship.getUniqueId())));
            }
        }
    }
}
