/*
 * Balloons of a ship kept across a plot move, over Aeronautics' hot-air balloons: capture takes
 * the balloons whose inside lies in the ship's plot out of its level, and restore puts them in the
 * level the ship landed in, shifted with its plot, with the hot air they held. Aeronautics classes
 * are touched only in Impl, behind AERONAUTICS_LOADED.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

public final class IPShipBalloonCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean AERONAUTICS_LOADED = ModList.get().isLoaded("aeronautics");

    /** The balloons of a ship as captured before its move. */
    public static final class Captured {
        private final List<?> balloons;

        private Captured(List<?> balloons) {
            this.balloons = balloons;
        }
    }

    private static final Captured NONE = new Captured(List.of());

    private IPShipBalloonCompat() {
    }

    public static Captured capture(ServerLevel level, ServerSubLevel sub) {
        return AERONAUTICS_LOADED ? Impl.capture(level, sub) : NONE;
    }

    public static void restore(ServerLevel level, ServerSubLevel sub, Captured captured, BlockPos shift) {
        if (!captured.balloons.isEmpty()) {
            Impl.restore(level, sub, captured, shift);
        }
    }

    /** Touches Aeronautics classes; reached only when Aeronautics is loaded. */
    private static final class Impl {
        static Captured capture(ServerLevel level, ServerSubLevel sub) {
            List<Balloon> balloons = Balloon.getBalloons(level).stream()
                .filter(balloon -> balloon.getVolume().stream().anyMatch(pos -> sub.getPlot().contains(new ChunkPos(pos))))
                .toList();
            Balloon.getBalloons(level).removeAll(balloons);
            return balloons.isEmpty() ? NONE : new Captured(balloons);
        }

        static void restore(ServerLevel level, ServerSubLevel sub, Captured captured, BlockPos shift) {
            for (Object captive : captured.balloons) {
                Balloon balloon = (Balloon) captive;
                Balloon.getBalloons(level).add(new Balloon(
                    balloon.getVolume().stream().map(pos -> pos.offset(shift)).collect(Collectors.toSet()), balloon.getHotAir()));
            }
            LOGGER.info("[IPShipPortal] Aeronautics: {} balloon(s) of ship {} restored in {}",
                captured.balloons.size(), sub.getUniqueId(), level.dimension().location());
        }
    }
}
