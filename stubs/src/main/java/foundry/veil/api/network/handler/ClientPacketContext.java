// Stand-in for Veil's ClientPacketContext: where a packet is handled on the client, the client's
// own player.
package foundry.veil.api.network.handler;

import net.minecraft.client.player.LocalPlayer;

@FunctionalInterface
public interface ClientPacketContext {
    LocalPlayer player();
}
