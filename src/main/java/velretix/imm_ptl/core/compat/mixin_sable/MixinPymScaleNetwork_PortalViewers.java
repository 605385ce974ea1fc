/*
 * Lets scale updates and scale requests reach ships across dimensions. After the normal
 * per-dimension broadcast, ip_alsoToPortalViewers sends the same payload to portal viewers in
 * other dimensions, who are listed by IPShipThroughPortalSync. ip_levelThatHasTheShip answers a
 * request from a player in one level about a ship held in another. It first tries the player's own
 * container, then scans every server level, and otherwise falls back to the player's own
 * container.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.sable_integration.IPShipThroughPortalSync;

@Mixin(targets = "com.misterblusky9.pym.internal.network.ScaleNetwork", remap = false)
public class MixinPymScaleNetwork_PortalViewers {
    
    @WrapOperation(
        method = "sendScale(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;DDZ)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/neoforged/neoforge/network/PacketDistributor;" +
                "sendToPlayersInDimension(Lnet/minecraft/server/level/ServerLevel;" +
                "Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;" +
                "[Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V"
        ),
        require = 0
    )
    private static void ip_alsoToPortalViewers(
        ServerLevel level, CustomPacketPayload payload, CustomPacketPayload[] more,
        Operation<Void> original, @Local(argsOnly = true) ServerSubLevel ship
    ) {
        // The original broadcast always runs first, whatever follows.
        original.call(level, payload, more);
        
        // Only the single-payload case is forwarded; when extra payloads are present, portal
        // viewers get nothing here.
        if (ship == null || more.length > 0) {
            return;
        }
        
        // players in other dimensions who see the ship through a portal also need the scale
        Packet<?> packet = new ClientboundCustomPayloadPacket(payload);
        
        for (ServerPlayer player : IPShipThroughPortalSync.getPortalViewers(
            level.getServer(), ship.getUniqueId()
        )) {
            // Players in the ship's dimension already received the broadcast above, so only
            // players in other dimensions are sent it again.
            if (!player.level().dimension().equals(level.dimension())) {
                IPShipThroughPortalSync.sendToViewer(player, level.dimension(), packet);
            }
        }
    }
    
    @WrapOperation(
        method = "answerScaleRequest",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;" +
                "getContainer(Lnet/minecraft/server/level/ServerLevel;)" +
                "Ldev/ryanhcode/sable/api/sublevel/ServerSubLevelContainer;"
        ),
        require = 0
    )
    private static ServerSubLevelContainer ip_levelThatHasTheShip(
        ServerLevel playerLevel, Operation<ServerSubLevelContainer> original,
        @Local(argsOnly = true) UUID shipId
    ) {
        ServerSubLevelContainer own = original.call(playerLevel);
        
        // A null ship ID, or an own container that already has the ship, keeps the host's result.
        if (shipId == null || (own != null && own.getSubLevel(shipId) != null)) {
            return own;
        }
        
        // The scan calls the original lookup for each level and returns the first container that
        // has the ship. The player's own level is tested again here and fails.
        for (ServerLevel level : playerLevel.getServer().getAllLevels()) {
            ServerSubLevelContainer other = original.call(level);
            
            if (other != null && other.getSubLevel(shipId) != null) {
                return other;
            }
        }
        
        // When no level has the ship, the host's own result is returned, which may be null.
        return own;
    }
}
