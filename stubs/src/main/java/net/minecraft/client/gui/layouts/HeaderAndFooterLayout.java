// Stand-in for Minecraft's HeaderAndFooterLayout: a screen's header, contents and footer parts.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

public class HeaderAndFooterLayout {
    private final List<Object> contents = new ArrayList<>();

    public <T> T addToContents(T element) {
        contents.add(element);
        return element;
    }

    public List<Object> getContents() {
        return contents;
    }
}
