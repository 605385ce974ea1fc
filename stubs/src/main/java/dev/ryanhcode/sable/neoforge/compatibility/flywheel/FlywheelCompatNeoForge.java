// Stand-in for Sable's Flywheel compat (NeoForge): the render state of each ship Flywheel draws,
// in one static table by plot coordinate (the plot's lowest chunk, packed).
package dev.ryanhcode.sable.neoforge.compatibility.flywheel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class FlywheelCompatNeoForge {
    public static final Long2ObjectMap<SubLevelFlwRenderState> RENDER_POSES = new Long2ObjectOpenHashMap<>();

    private FlywheelCompatNeoForge() {
    }

    /** Before Flywheel draws the level: every ship of the level gets a render state if it has none. */
    public static void preVisualizationFrame(Level level) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (SubLevel ship : container.getAllSubLevels()) {
                if (!RENDER_POSES.containsKey(ship.plotCoordinate())) {
                    createRenderInfo(level, ship);
                }
            }
        }
    }

    public static void createRenderInfo(Level level, SubLevel ship) {
        RENDER_POSES.put(ship.plotCoordinate(), new SubLevelFlwRenderState(ship));
    }

    @Nullable
    public static SubLevelFlwRenderState getInfo(long plotCoordinate) {
        return RENDER_POSES.get(plotCoordinate);
    }

    /** What Flywheel draws a ship with. */
    public static final class SubLevelFlwRenderState {
        private final SubLevel subLevel;

        public SubLevelFlwRenderState(SubLevel subLevel) {
            this.subLevel = subLevel;
        }

        public SubLevel subLevel() {
            return subLevel;
        }
    }
}
