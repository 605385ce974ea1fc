// Stand-in for Minecraft's CrashReportCategory: a named list of details in a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> details = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, Object value) {
        details.put(name, String.valueOf(value));
        return this;
    }

    /** The block and where it is. */
    public static void populateBlockDetails(CrashReportCategory category, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, @org.jetbrains.annotations.Nullable net.minecraft.world.level.block.state.BlockState state) {
        if (state != null) {
            category.setDetail("Block", state);
        }
        // Minecraft writes this location with its world, section and region coordinates; this stub
        // gives only the position and dimension id.
        category.setDetail("Block location", pos + " in " + level.dimension().location());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("-- ").append(title).append(" --");
        details.forEach((name, value) -> text.append("\n\t").append(name).append(": ").append(value));
        return text.toString();
    }
}
