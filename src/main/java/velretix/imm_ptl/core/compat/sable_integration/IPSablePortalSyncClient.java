/*
 * The client half of ships seen through portals: ships in the client worlds the player is not in
 * are ticked so they move in portal views, and a redirected Sable payload is handled with the
 * client world of its dimension as the current one.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.q_misc_util.dimension.DimensionIntId;

public final class IPSablePortalSyncClient {
    private IPSablePortalSyncClient() {
    }

    public static void tickPortalSideWorlds() {
        ClientLevel current = Minecraft.getInstance().level;
        for (ClientLevel world : ClientWorldLoader.getClientWorlds()) {
            ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(world);
            if (world != current && container != null) {
                ClientWorldLoader.withSwitchedWorld(world, container::tick);
            }
        }
    }

    /** Handles the packet in the world of the dimension id when it carries a Sable payload; true if so. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean handle(int dimId, Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom) || !custom.payload().type().id().getNamespace().equals("sable")) {
            return false;
        }
        ClientLevel world = ClientWorldLoader.getWorld(DimensionIntId.fromId(dimId));
        if (world == null || Minecraft.getInstance().getConnection() == null) {
            return false;
        }
        ClientWorldLoader.withSwitchedWorld(world, () -> ((Packet) packet).handle(Minecraft.getInstance().getConnection()));
        return true;
    }
}
