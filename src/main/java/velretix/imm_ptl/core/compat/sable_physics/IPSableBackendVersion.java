/*
 * Reads the installed Sable version from the loading mod list and checks it against a fixed set of
 * supported version strings. isSupported and unsupportedReason each look the version up again, so
 * they need no setup and can be called in any order.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * The single gate that decides whether the Sable backend engages: only an explicit list of Sable versions ever runs.
 * Other versions fall back to vanilla physics.
 */
public final class IPSableBackendVersion {
    /** Sable's versions the backend has been verified against. */
    public static final Set<String> SUPPORTED = Set.of("2.0.6");

    private IPSableBackendVersion() {}

    /** The version string of the installed Sable, or {@code "absent"} when Sable is not installed. */
    public static String sableVersion() {
        LoadingModList mods = LoadingModList.get();
        // A null mod list and a missing Sable file both end in "absent", so callers never get
        // null.
        ModFileInfo file = mods == null ? null : mods.getModFileById("sable");
        if (file == null) {
            return "absent";
        }
        // A mod file can hold several mods, and only the entry whose id is exactly sable supplies
        // the version.
        for (IModInfo mod : file.getMods()) {
            if (mod.getModId().equals("sable")) {
                return mod.getVersion().toString();
            }
        }
        return "absent";
    }

    /** {@code true} only when the installed Sable is one of the {@link #SUPPORTED} versions. */
    public static boolean isSupported() {
        // Because "absent" is not in SUPPORTED, a missing Sable makes this false.
        return SUPPORTED.contains(sableVersion());
    }

    /** A human-readable reason the backend is off. */
    public static String unsupportedReason() {
        return "Sable " + sableVersion() + " is not a supported version (" + String.join(", ", SUPPORTED) + ")";
    }
}
