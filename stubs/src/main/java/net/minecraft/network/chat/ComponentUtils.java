// Stand-in for Minecraft's ComponentUtils: joining components into one.
package net.minecraft.network.chat;

import java.util.Collection;

public final class ComponentUtils {
    private ComponentUtils() {}

    /** The components in order, with the separator between each two. */
    public static MutableComponent formatList(Collection<? extends Component> parts, Component separator) {
        MutableComponent joined = Component.empty();
        boolean first = true;
        for (Component part : parts) {
            if (!first) {
                joined.append(separator);
            }
            joined.append(part);
            first = false;
        }
        return joined;
    }
}
