/*
 * The server side of acting on blocks through a portal: while a player's interaction with another
 * dimension is handled, REDIRECT_CONTEXT names the level it acts on.
 */
package velretix.imm_ptl.core.block_manipulation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class BlockManipulationServer {
    public static final ThreadLocal<Context> REDIRECT_CONTEXT = new ThreadLocal<>();

    /**
     * A player acting on a level through a portal.
     */
    public record Context(ServerLevel world, ServerPlayer player) {
    }

    private BlockManipulationServer() {
    }
}
