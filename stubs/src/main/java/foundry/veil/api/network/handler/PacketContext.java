// Stand-in for Veil's PacketContext: where a received packet is handled, the level of the side
// that handles it.
package foundry.veil.api.network.handler;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PacketContext {
    @Nullable
    Level level();
}
