// Stand-in for Offroad's ClientboundMultiMiningSync: the crack stage of each block a borehead
// bearing is mining, sent to the clients that see those blocks.
package dev.ryanhcode.offroad.network.borehead_bearing;

import java.util.Map;

import dev.ryanhcode.offroad.handlers.client.MultiMiningClientHandler;

import net.minecraft.client.Minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientboundMultiMiningSync implements CustomPacketPayload {
    public static final Type<ClientboundMultiMiningSync> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("offroad", "multi_mining_sync"));

    static {
        // Offroad's registration of the sync's client handler: the cracks go to the client's level.
        new PayloadRegistrar().playToClient(TYPE,
            (sync, context) -> MultiMiningClientHandler.handle(sync, Minecraft.getInstance().level));
    }

    /** Crack stage (0 to 9) by mined block. */
    public final Map<BlockPos, Integer> inData;

    public ClientboundMultiMiningSync(Map<BlockPos, Integer> inData) {
        this.inData = Map.copyOf(inData);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
