/*
 * Adds one field to the position packet through IEPlayerPositionLookS2CPacket. It starts null and
 * holds whatever a caller last stored with the setter.
 */
package velretix.imm_ptl.core.mixin.common.network;

import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;

/** The dimension a player position packet's position is in. */
@Mixin(ClientboundPlayerPositionPacket.class)
public class MixinClientboundPlayerPositionPacket_Dimension implements IEPlayerPositionLookS2CPacket {
    @Unique
    @Nullable
    private ResourceKey<Level> ip_playerDimension;

    @Override
    @Nullable
    public ResourceKey<Level> ip_getPlayerDimension() {
        return ip_playerDimension;
    }

    @Override
    public void ip_setPlayerDimension(ResourceKey<Level> dimension) {
        ip_playerDimension = dimension;
    }
}
