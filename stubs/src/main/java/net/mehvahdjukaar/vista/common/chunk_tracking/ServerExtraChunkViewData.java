// Stand-in for Vista's per-player view data on the server: the viewfinders the player watches.
package net.mehvahdjukaar.vista.common.chunk_tracking;

import java.util.Set;

import net.minecraft.core.GlobalPos;

public class ServerExtraChunkViewData {
    private Set<GlobalPos> watchedViewFinders = Set.of();

    public Set<GlobalPos> getWatchedViewFinders() {
        return watchedViewFinders;
    }

    public void setWatchedViewFinders(Set<GlobalPos> viewFinders) {
        watchedViewFinders = Set.copyOf(viewFinders);
    }
}
