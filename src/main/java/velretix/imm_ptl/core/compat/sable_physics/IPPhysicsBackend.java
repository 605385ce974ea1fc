/*
 * Decides, once per game session, whether the bundled Rapier native library is loaded in place of
 * Sable's. loadInPlaceOfSable checks in order: the kill switch property, the Sable backend
 * version, Pym, shared class loaders, other mods' hooks and a known platform. Only after all of
 * these pass does it copy the library into the game directory and load it. The result is kept in
 * volatile fields, so later calls and other threads read the same outcome. When a check fails, the
 * reason is recorded for getFallbackReason; the kill switch records no reason.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import garleto.rapier.RapierExt;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPMixinReport;
import velretix.imm_ptl.core.compat.sable_integration.IPPymCompat;

/**
 * Decides whether our Rapier library is loaded in place of Sable's, and loads it.
 */
public final class IPPhysicsBackend {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The kill switch: {@code true} keeps Sable's stock physics.
     */
    public static final String KILL_SWITCH_PROPERTY = "ip_aeronautics.stockPhysics";

    /**
     * Prefix of the native file names. Example: ipa_rapier_x86_64_linux.so.
     */
    private static final String LIB_NAME = "ipa_rapier";

    private static volatile boolean decided;
    private static volatile boolean ownBackendActive;
    @Nullable
    private static volatile String fallbackReason;

    private IPPhysicsBackend() {
    }

    /**
     * {@code true} once {@link #loadInPlaceOfSable} loaded our Rapier in place of Sable's.
     */
    public static boolean isOwnBackendActive() {
        return ownBackendActive;
    }

    /**
     * Why Sable's stock backend runs instead of ours, or {@code null} when ours runs.
     */
    @Nullable
    public static String getFallbackReason() {
        // The volatile field is read once into a local. When no reason was recorded, our backend
        // is inactive and the version is unsupported, the version's reason is computed on demand,
        // which also covers calls made before the decision.
        final String reason = fallbackReason;
        if (reason != null || ownBackendActive || IPSableBackendVersion.isSupported()) {
            return reason;
        }
        return IPSableBackendVersion.unsupportedReason();
    }

    /**
     * Initialises Sable's Rapier3D class, unless the backend was already decided.
     */
    public static void decide() {
        // Does not set decided. Forcing Rapier3D's initialisation runs its static initialiser, and
        // any failure is logged rather than thrown.
        if (decided) {
            return;
        }
        try {
            Class.forName(Rapier3D.class.getName(), true, Rapier3D.class.getClassLoader());
        }
        catch (final Throwable t) {
            LOGGER.error("[IPPhysics] Sable's Rapier3D could not be initialised", t);
        }
    }

    /**
     * Decides, once, whether our backend replaces Sable's, and loads our library if so.
     *
     * @return {@code true} once our Rapier was loaded in place of Sable's.
     */
    public static boolean loadInPlaceOfSable() {
        if (decided) {
            return ownBackendActive;
        }
        // Set before any check, so every path runs once and later calls return the cached
        // ownBackendActive.
        decided = true;

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean(KILL_SWITCH_PROPERTY)) {
            LOGGER.info(
                "[IPPhysics] -D{}=true: using Sable's stock physics",
                KILL_SWITCH_PROPERTY
            );
            return false;
        }

        if (!IPSableBackendVersion.isSupported()) {
            return fallBack(IPSableBackendVersion.unsupportedReason());
        }

        final String pymProblem = IPPymCompat.queryProblem();
        if (pymProblem != null) {
            return fallBack(
                "Pym (needed by Create: Pocket Sized and other mods) is installed, but its ships' scale cannot be read (" + pymProblem + ")"
            );
        }

        // The library can only be shared when Sable's classes and ours have the same class loader.
        if (Rapier3D.class.getClassLoader() != RapierExt.class.getClassLoader()) {
            LOGGER.warn(
                "[IPPhysics] Sable's classes ({}) and ours ({}) have different class loaders",
                Rapier3D.class.getClassLoader(), RapierExt.class.getClassLoader()
            );
            return fallBack("the physics library cannot be shared with Sable here");
        }

        // Another mod hooking Sable's loadLibrary would replace the library too.
        final String otherLoaders = otherModsLoadingNatives();
        if (otherLoaders != null) {
            return fallBack(
                "another mod replaces Sable's physics library (" + otherLoaders + ")"
            );
        }

        // A null name means the CPU architecture or operating system has no bundled library.
        final String nativeName = nativeName();
        if (nativeName == null) {
            return fallBack(
                "there is no physics library for " + System.getProperty("os.name") + " "
                    + System.getProperty("os.arch")
            );
        }

        final Path file;
        try {
            file = extract(nativeName);
            // System.load needs an absolute path. Catching Throwable also catches link errors
            // raised by the load.
            System.load(file.toAbsolutePath().toString());
        }
        catch (final Throwable t) {
            LOGGER.error("[IPPhysics] could not load {}", nativeName, t);
            return fallBack("the physics library could not be loaded");
        }

        // Set only after the load succeeded, so every failing path leaves it false.
        ownBackendActive = true;
        LOGGER.info(
            "[IPPhysics] loaded {} from {} in place of Sable's Rapier library: ships can straddle portals",
            nativeName, file.getParent().toAbsolutePath()
        );
        return true;
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private static boolean fallBack(final String reason) {
        fallbackReason = reason;
        LOGGER.warn("[IPPhysics] using Sable's stock physics, ships cannot straddle portals: {}", reason);
        return false;
    }

    /**
     * The other mods with mixins into Sable's {@code Rapier3D.loadLibrary}, comma-separated, or {@code null}
     * when there are none or they cannot be listed.
     */
    @Nullable
    private static String otherModsLoadingNatives() {
        try {
            final Map<String, Set<String>> hooks = IPMixinReport.otherModsMixins(
                Rapier3D.class, Set.of("loadLibrary")
            );
            // Keeps only mods with at least one hook, joined like "modA, modB".
            final String names = hooks.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));
            return names.isEmpty() ? null : names;
        }
        catch (final Throwable t) {
            LOGGER.warn("[IPPhysics] could not list other mods' hooks into Sable's Rapier3D", t);
            return null;
        }
    }

    @Nullable
    private static String nativeName() {
        // Maps the JVM's architecture name to a file tag. Example: "amd64" on Linux gives
        // ipa_rapier_x86_64_linux.so, and "arm" is treated as aarch64.
        final String arch;
        final String osArch = System.getProperty("os.arch");
        if (osArch.equals("arm") || osArch.startsWith("aarch64")) {
            arch = "aarch64";
        }
        else if (osArch.equals("amd64") || osArch.equals("x86_64")) {
            arch = "x86_64";
        }
        else {
            return null;
        }

        return switch (Util.getPlatform()) {
            case WINDOWS -> LIB_NAME + "_" + arch + "_windows.dll";
            case OSX -> LIB_NAME + "_" + arch + "_macos.dylib";
            case LINUX -> LIB_NAME + "_" + arch + "_linux.so";
            default -> null;
        };
    }

    /**
     * Writes the bundled native into the game directory, only when the file there is missing or differs.
     */
    private static Path extract(final String nativeName) throws Exception {
        final byte[] bytes;
        try (final InputStream is = IPPhysicsBackend.class.getResourceAsStream("/natives/ipa_rapier/" + nativeName)) {
            // A missing resource becomes a FileNotFoundException, which loadInPlaceOfSable reports
            // as a load failure.
            if (is == null) {
                throw new FileNotFoundException(nativeName);
            }
            bytes = is.readAllBytes();
        }

        final Path dir = FMLPaths.GAMEDIR.get().resolve(".ip_aeronautics").resolve("natives").normalize();
        Files.createDirectories(dir);
        final Path file = dir.resolve(nativeName);

        // Compares full contents, so an unchanged file is left as it is and a stale one is
        // overwritten.
        if (!Files.exists(file) || !Arrays.equals(Files.readAllBytes(file), bytes)) {
            Files.write(file, bytes);
        }

        return file;
    }
}
