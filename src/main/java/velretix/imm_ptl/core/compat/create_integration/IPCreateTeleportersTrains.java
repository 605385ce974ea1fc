/*
 * Portal tracks that the Create Teleporters mod handles itself: such a bound track carries this
 * compat's tag in its persistent data, and gets no same-dimension graph edge from
 * IPCreatePortalTracks. Without that mod nothing is left to it.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.neoforged.fml.ModList;

public final class IPCreateTeleportersTrains {
    private static final String TAG = "ip_aeronautics:create_teleporters";

    private IPCreateTeleportersTrains() {
    }

    public static boolean isLeftToIt(TrackBlockEntity track) {
        return ModList.get().isLoaded("createteleporters") && track.getPersistentData().getBoolean(TAG);
    }

    public static void untag(TrackBlockEntity track) {
        track.getPersistentData().remove(TAG);
    }
}
