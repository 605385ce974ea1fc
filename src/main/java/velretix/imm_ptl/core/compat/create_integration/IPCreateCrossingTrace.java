package velretix.imm_ptl.core.compat.create_integration;

import java.util.Arrays;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A debug trace of how a crossing carriage is drawn: its Flywheel embedding, the clip plane
 * chosen for it, the vanilla-part filter and the Flywheel passes. Off unless the system property
 * {@code ip_aeronautics.debug.crossingTrace} is set; it logs a line only when what it reports
 * changes, and never changes a result.
 */
public final class IPCreateCrossingTrace {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean ENABLED = Boolean.getBoolean("ip_aeronautics.debug.crossingTrace");
    private static String last = "";

    private IPCreateCrossingTrace() {
    }

    public static void embedded(AbstractContraptionEntity entity, float partialTick) {
        log("embedded " + entity.getId());
    }

    public static void plane(@Nullable CarriageContraptionEntity entity, @Nullable float[] plane) {
        log("plane " + (entity == null ? "-" : entity.getId()) + " " + Arrays.toString(plane));
    }

    public static void vanilla(CarriageContraptionEntity entity, boolean drawn) {
        log("vanilla " + entity.getId() + " drawn " + drawn);
    }

    public static void beginPass(ClientLevel level, boolean farHalf) {
        log("pass " + level.dimension().location() + (farHalf ? " far half" : ""));
    }

    private static void log(String line) {
        if (ENABLED && !line.equals(last)) {
            last = line;
            LOGGER.info("[IPCrossingTrace] {}", line);
        }
    }
}
