/*
 * Reaches into Sable's tracking system: the plot coordinate that names a ship in packets, and the
 * full sync that sends a ship to one player.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import net.minecraft.network.PacketSendListener;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public interface IPSubLevelTrackingSystemAccessor {
    @Invoker("getSubLevelLong")
    static long ip_getSubLevelLong(ServerSubLevel subLevel, ServerSubLevelContainer container) {
        throw new AssertionError();
    }

    @Invoker("sendFullSync")
    void ip_sendFullSync(ServerPlayer player, ServerSubLevel subLevel, @Nullable PacketSendListener listener);
}
