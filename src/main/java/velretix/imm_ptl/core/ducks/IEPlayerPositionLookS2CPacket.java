/*
 * What the core adds to the server's player position packet (implemented by
 * MixinClientboundPlayerPositionPacket_Dimension): the dimension the position is in.
 */
package velretix.imm_ptl.core.ducks;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IEPlayerPositionLookS2CPacket {
    /** The dimension the position refers to, or null while it is not stamped. */
    @Nullable
    ResourceKey<Level> ip_getPlayerDimension();

    void ip_setPlayerDimension(ResourceKey<Level> dimension);
}
