/*
 * Debug trace of hand-offs, on with -Dip_aeronautics.debug.straddleTrace=true: for the ticks after
 * a ship was handed off, its level, position and last step are logged each tick, and ENABLED lets
 * the controller log its extra pose checks.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

public final class IPStraddleDebugTrace {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final boolean ENABLED = Boolean.getBoolean("ip_aeronautics.debug.straddleTrace");
    /** How many ticks after a hand-off a ship is traced. */
    private static final int TRACE_TICKS = 20;
    /** Ships handed off, with the server tick of their hand-off. */
    private static final Map<UUID, Integer> HANDED_OFF = new HashMap<>();

    private IPStraddleDebugTrace() {
    }

    public static void reset() {
        HANDED_OFF.clear();
    }

    public static void onHandedOff(UUID ship, int tick) {
        if (ENABLED) {
            HANDED_OFF.put(ship, tick);
        }
    }

    public static void tick(MinecraftServer server, long gameTime) {
        HANDED_OFF.entrySet().removeIf(entry -> {
            int since = server.getTickCount() - entry.getValue();
            for (ServerLevel level : server.getAllLevels()) {
                SubLevelContainer container = SubLevelContainer.getContainer(level);
                SubLevel ship = container == null ? null : container.getSubLevel(entry.getKey());
                if (ship != null) {
                    LOGGER.info("[IPStraddle] trace: ship {} {} tick(s) after its hand-off (game time {}): {} at {}, last at {}",
                        entry.getKey(), since, gameTime, level.dimension().location(), ship.logicalPose().position(), ship.lastPose().position());
                }
            }
            return since >= TRACE_TICKS;
        });
    }
}
