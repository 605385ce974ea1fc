/*
 * Rewrites the walker mod's saved leg state so walkers stay attached to ships whose plots were
 * moved. A mover calls noteMove with the ship's poses, then shiftLoadedWalkers for the arrival
 * level with each ship's block shift. The notes live in a shared map guarded by its own lock and
 * are consumed by the shift call. For every shifted ship, the legs of loaded cores are saved to a
 * tag, run through the mod's remapCore with the shift, re-posed, and loaded back. The ship's
 * remnant entry is moved from the old level's saved data to the new one. The class also offers
 * helpers that build a demo walker, feed an input mask to cores and summarise joint anchors, all
 * through handles that resolve looks up once.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Keeps Let It Walk's walkers attached to ships whose plots are moved.
 * <p>
 * {@link #noteMove} remembers a ship's pose before and after a move;
 * {@link #shiftLoadedWalkers} then carries the walker cores and limp remnants of
 * the affected ships to their new plot coordinates, re-mapping the feet through
 * the remembered poses and re-aiming the surface frame. A core with no remembered
 * move has its feet lifted instead. The mod stays an optional dependency: its
 * classes are looked up by reflection, and only when the mod list reports it.
 */
public final class IPWalkerCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Every public entry checks this against the mod list before touching any reflection.
     */
    private static final String MOD_ID = "let_it_walk";
    /**
     * These class names are only loaded inside resolve and buildDemo, never at class
     * initialisation.
     */
    private static final String CORE_CLASS = "dev.letitwalk.content.WalkerCoreBlockEntity";
    private static final String COPY_CLASS = "dev.letitwalk.walker.WalkerCopy";
    private static final String REMNANTS_CLASS = "dev.letitwalk.walker.WalkerRemnants";
    private static final String DEMO_CLASS = "dev.letitwalk.demo.DemoWalkers";
    
    /**
     * The saved-leg keys holding foot vectors that a move re-maps.
     */
    private static final String[] FOOT_KEYS = {"a", "f", "t"};
    
    /**
     * Notes older than this many server ticks are discarded.
     */
    private static final long NOTE_TICKS = 100L;
    
    /**
     * With this system property set no walker is moved and no frame re-aimed.
     */
    private static final boolean DISABLED = Boolean.getBoolean("ip_aeronautics.debug.noWalkerFix");
    
    /**
     * Both flags are written inside the synchronized resolve. After a failed lookup, usable stays
     * false for the rest of the run.
     */
    private static volatile boolean resolved;
    private static volatile boolean usable;
    private static volatile boolean warned;
    
    @Nullable
    private static Class<?> coreClass;
    /**
     * Optional; when the core class lacks this lookup, walkerCores falls back to an instanceof
     * check on the core class.
     */
    @Nullable
    private static Method coreOf;
    @Nullable
    private static Method saveLegs;
    @Nullable
    private static Method loadLegs;
    /**
     * Both fields are read as the core's own vector and quaternion objects, which shiftCore then
     * overwrites in place.
     */
    @Nullable
    private static Field surfaceUp;
    @Nullable
    private static Field toSurface;
    @Nullable
    private static Method remapCore;
    @Nullable
    private static Method remnantsOf;
    @Nullable
    private static Field remnantEntries;
    
    /**
     * A ship's pose before and after a move, with the dimension it left and the
     * server tick the move was noted at.
     */
    private record Note(ResourceKey<Level> from, Pose3d before, Pose3d after, long tick) {}
    
    /**
     * One note per ship UUID, a later move overwriting an earlier one. Every access synchronises
     * on the map itself.
     */
    private static final Map<UUID, Note> NOTES = new HashMap<>();
    
    private IPWalkerCompat() {}
    
    /**
     * Remembers a ship's pose when a move carried it from {@code before} to
     * {@code after}, to be applied to her legs by the next {@link #shiftLoadedWalkers}.
     */
    public static void noteMove(ServerLevel from, UUID ship, final Pose3dc before, final Pose3dc after) {
        // Only the mod list is checked here. Noting a move needs no reflection, so it works even
        // if resolve would fail.
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        long tick = from.getServer().getTickCount();
        synchronized (NOTES) {
            // Stale notes are pruned only here. With a note from tick 1000, a move noted at tick
            // 1100 keeps it, since the difference of 100 is not over the limit, while one at tick
            // 1101 drops it.
            NOTES.values().removeIf(it -> tick - it.tick() > NOTE_TICKS);
            // The note stores new Pose3d objects built from the arguments rather than the caller's
            // own instances.
            NOTES.put(ship, new Note(from.dimension(), new Pose3d(before), new Pose3d(after), tick));
        }
    }
    
    /**
     * Moves every loaded walker core of the shifted ships with its ship and moves the
     * limp remnants of noted ships into this level. A core with no remembered move
     * has its feet lifted.
     */
    public static void shiftLoadedWalkers(final ServerLevel level, final Map<UUID, BlockPos> shifts) {
        // The cheap checks come first, and resolve runs only once the mod is known to be loaded.
        if (DISABLED || shifts.isEmpty() || !ModList.get().isLoaded(MOD_ID) || !resolve()) {
            return;
        }
        // taken only for the ships shifted here: other ships keep their notes
        Map<UUID, Note> notes = new HashMap<>();
        // Notes are removed under the lock, so each is applied at most once even if two levels
        // shift concurrently.
        synchronized (NOTES) {
            for (UUID id : shifts.keySet()) {
                Note note = NOTES.remove(id);
                if (note != null) {
                    notes.put(id, note);
                }
            }
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A level with no sub-level container returns here after its notes were already removed,
        // so those notes are not applied later.
        if (container == null) {
            return;
        }
        // A ship missing from shifts gets a zero shift. With shift (16, 0, -32), a ship maps to
        // the vector (16.0, 0.0, -32.0).
        Function<UUID, Vec3> shiftOf = id -> Vec3.atLowerCornerOf(shifts.getOrDefault(id, BlockPos.ZERO));
        // a ship keeps her id across the move
        Function<UUID, UUID> sameId = id -> id;
        try {
            for (Map.Entry<UUID, BlockPos> entry : shifts.entrySet()) {
                // The ship may not be in this level's container; its cores are then skipped, but
                // its remnant below is still moved.
                if (container.getSubLevel(entry.getKey()) instanceof ServerSubLevel ship) {
                    for (BlockEntity core : walkerCores(ship)) {
                        // A null note makes shiftCore lift the feet instead of re-posing them.
                        shiftCore(level, ship, core, notes.get(entry.getKey()), shiftOf, sameId);
                    }
                }
                Note note = notes.get(entry.getKey());
                if (note != null) {
                    moveRemnant(level, entry.getKey(), note, entry.getValue(), shiftOf, sameId);
                }
            }
        } catch (Throwable e) {
            // the walker mod is an enhancement; its breakage must not lose the ship's move
            warnOnce("pointing walkers at moved plots failed", e);
        }
    }
    
    /**
     * Moves one walker core with its ship, using the remembered poses — or, when none
     * is remembered, lifts its feet.
     */
    private static void shiftCore(
        final ServerLevel level, final ServerSubLevel ship, final BlockEntity core,
        @Nullable final Note note, final Function<UUID, Vec3> shiftOf, final Function<UUID, UUID> sameId
    ) throws ReflectiveOperationException {
        // the remap takes a tag, so the legs travel through a scratch one
        CompoundTag tag = new CompoundTag();
        // The mod's remap works on a compound, so the saved leg list is stored under the key legs
        // and read back after remapping.
        tag.put("legs", (ListTag) saveLegs.invoke(core));
        // The mod's remap rewrites the tag in place, given the per-ship shift function and the
        // identity id mapping.
        remapCore.invoke(null, tag, shiftOf, sameId);
        // Type id 10 reads the list back as compounds, one per leg.
        ListTag legs = tag.getList("legs", 10);
        // Both objects belong to the core; they are updated in place below rather than replaced.
        Vector3d up = (Vector3d) surfaceUp.get(core);
        Quaterniond frame = (Quaterniond) toSurface.get(core);
        if (note != null) {
            // the ship's rotation over the move turns the up axis; each foot is taken out
            // of the old frame and scale, mapped through the two poses, and put back into
            // the new frame and scale
            Quaterniond turn = new Quaterniond(note.after().orientation())
                .mul(new Quaterniond(note.before().orientation()).conjugate());
            // The turn is the after orientation times the inverse of the before orientation; for
            // unit quaternions the conjugate is that inverse. The old up axis is turned by it and
            // renormalised.
            Vector3d newUp = turn.transform(new Vector3d(up)).normalize();
            // The new frame is rebuilt from the turned up axis, so any twist about that axis is
            // not carried over.
            Quaterniond newFrame = surfaceFrame(newUp);
            // Each pose's x scale is used, guarded by frameScale against zero or non-finite
            // values.
            double scaleBefore = frameScale(note.before());
            double scaleAfter = frameScale(note.after());
            for (int i = 0; i < legs.size(); i++) {
                CompoundTag leg = legs.getCompound(i);
                for (String key : FOOT_KEYS) {
                    Vector3d foot = getVec(leg, key);
                    // Undoes the old frame's rotation, then multiplies by the old scale.
                    Vector3d world = frame.transformInverse(foot).mul(scaleBefore);
                    // Leaves the before pose through its inverse and enters the after pose, so the
                    // foot keeps its place relative to the ship.
                    Vector3d mapped = note.after().transformPosition(note.before().transformPositionInverse(world));
                    // Applies the new frame and divides by the new scale, the reverse of the step
                    // that took the foot out.
                    putVec(leg, key, newFrame.transform(mapped).div(scaleAfter));
                }
            }
            // Updated only after every foot is mapped, because the loop still needs the old frame.
            up.set(newUp);
            frame.set(newFrame);
        } else {
            // no record of the move: every foot is lifted
            for (int i = 0; i < legs.size(); i++) {
                // With no poses to map through, each foot is marked neither grounded nor swinging.
                legs.getCompound(i).putBoolean("grounded", false);
                legs.getCompound(i).putBoolean("swing", false);
            }
        }
        // The edited list is handed back to the core; marking it changed gets it saved, and the
        // block update sends it to clients.
        loadLegs.invoke(core, legs);
        core.setChanged();
        level.sendBlockUpdated(core.getBlockPos(), core.getBlockState(), core.getBlockState(), Block.UPDATE_CLIENTS);
        LOGGER.info("[IPShipPortal] let it walk: walker core at {} on ship {} follows its moved plots ({} legs{})", core.getBlockPos(), ship.getUniqueId(), legs.size(), note == null ? ", feet lifted" : "");
    }
    
    /**
     * Moves the limp-leg remnant saved for one ship from the dimension she left into
     * {@code level}, shifting its core block and remapping it with the ship.
     */
    private static void moveRemnant(
        final ServerLevel level, final UUID hull, final Note note, final BlockPos hullShift,
        final Function<UUID, Vec3> shiftOf, final Function<UUID, UUID> sameId
    ) throws ReflectiveOperationException {
        // The dimension the ship left may no longer be loaded; in that case the remnant stays
        // where it is.
        ServerLevel from = level.getServer().getLevel(note.from());
        if (from == null) {
            return;
        }
        // the remnants are saved per level, so pull this hull's remnant out of the
        // dimension she left and file it in the one she arrived at
        Object fromRemnants = remnantsOf.invoke(null, from);
        // the registry's own map, not a copy
        Map<UUID, CompoundTag> fromEntries = (Map<UUID, CompoundTag>) remnantEntries.get(fromRemnants);
        // Removed from the source map before the target gets it, so the remnant is never filed in
        // both levels. A ship with no remnant does nothing.
        CompoundTag data = fromEntries.remove(hull);
        if (data == null) {
            return;
        }
        ((SavedData) fromRemnants).setDirty();
        // The stored core position is unpacked, shifted and repacked; a core at (10, 70, 10) with
        // shift (1000, 0, 0) moves to (1010, 70, 10).
        data.putLong("core", BlockPos.of(data.getLong("core")).offset(hullShift).asLong());
        // The same remap used for live cores rewrites the rest of the remnant.
        remapCore.invoke(null, data, shiftOf, sameId);
        // Filed under the same hull UUID in the arrival level's registry and marked dirty so it is
        // saved there.
        Object toRemnants = remnantsOf.invoke(null, level);
        ((Map<UUID, CompoundTag>) remnantEntries.get(toRemnants)).put(hull, data);
        ((SavedData) toRemnants).setDirty();
        LOGGER.info("[IPShipPortal] let it walk: limp legs of ship {} follow it to {}", hull, level.dimension().location());
    }
    
    /**
     * The rotation that takes {@code up} to world +y.
     */
    private static Quaterniond surfaceFrame(final Vector3d up) {
        // An up of world +y gives the identity rotation; any other up is rotated onto +y.
        return new Quaterniond().rotationTo(up.x, up.y, up.z, 0, 1, 0);
    }
    
    private static double frameScale(final Pose3dc pose) {
        double s = pose.scale().x();
        // Only the x component is read. A scale of 2.0 returns 2.0, while 0, 0.0005, NaN or
        // infinity fall back to 1.0 so the foot mapping never divides by a near-zero value.
        return Double.isFinite(s) && s > 1.0e-3 ? s : 1.0;
    }
    
    /**
     * Builds a Let It Walk demo walker by reflection and returns the build's result
     * text, or why it could not be built.
     */
    public static String buildDemo(final ServerLevel level, final BlockPos at, final Direction facing, final String type) {
        // No resolve is needed here; the demo classes are looked up directly on each call.
        if (!ModList.get().isLoaded(MOD_ID)) {
            return "Let It Walk is not loaded";
        }
        try {
            Class<?> demo = Class.forName(DEMO_CLASS);
            Class<?> typeClass = Class.forName("dev.letitwalk.demo.DemoWalkers$Type");
            Object walkerType = null;
            // The match ignores case. If two constants matched, the later one would win.
            for (Object constant : typeClass.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(type)) {
                    walkerType = constant;
                }
            }
            if (walkerType == null) {
                return "no demo walker " + type;
            }
            Method build = demo.getMethod(
                "build", ServerLevel.class, BlockPos.class, Direction.class, typeClass
            );
            // The build's result is read as a text component and flattened to a plain string.
            return ((Component) build.invoke(null, level, at, facing, walkerType)).getString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "failed: " + e;
        }
    }
    
    /**
     * Hands an input mask to every walker core of this level's ships. Returns the
     * number of cores driven.
     */
    public static int drive(final ServerLevel level, final int keys) {
        if (!ModList.get().isLoaded(MOD_ID) || !resolve()) {
            return 0;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return 0;
        }
        int driven = 0;
        try {
            // Looked up on every call rather than cached with the other handles.
            Method receive = coreClass.getMethod("receiveInput", int.class, long.class);
            for (ServerSubLevel ship : container.getAllSubLevels()) {
                for (BlockEntity core : walkerCores(ship)) {
                    // Each core gets the same mask together with the level's current game time.
                    receive.invoke(core, keys, level.getGameTime());
                    // Counted only after a successful invoke, so a failure returns the number of
                    // cores driven before it.
                    driven++;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("driving walkers failed", e);
        }
        return driven;
    }
    
    /**
     * Describes the walker cores of a dimension's ships: how many joint anchors lie
     * inside their ships' plots, how many name a ship not in this level, and how many
     * feet are grounded.
     */
    public static List<String> describe(final ServerLevel level) {
        List<String> lines = new ArrayList<>();
        if (!ModList.get().isLoaded(MOD_ID) || !resolve()) {
            lines.add("Let It Walk is not loaded");
            return lines;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A level without a container returns an empty list, without the line about having no
        // cores.
        if (container == null) {
            return lines;
        }
        try {
            for (ServerSubLevel ship : container.getAllSubLevels()) {
                for (BlockEntity core : walkerCores(ship)) {
                    lines.add(describeCore(container, ship, core));
                }
            }
        } catch (Throwable e) {
            // Appended after any lines already built, so a partial report stays visible.
            lines.add("failed: " + e);
        }
        if (lines.isEmpty()) {
            lines.add("no walker cores in " + level.dimension().location());
        }
        return lines;
    }
    
    private static String describeCore(
        final ServerSubLevelContainer container, final ServerSubLevel ship, final BlockEntity core
    ) throws ReflectiveOperationException {
        ListTag legs = (ListTag) saveLegs.invoke(core);
        // the joint anchors the legs hold, each naming a ship and a point in her plot
        int anchors = 0;
        int inside = 0;
        int missing = 0;
        int grounded = 0;
        for (int i = 0; i < legs.size(); i++) {
            CompoundTag leg = legs.getCompound(i);
            if (leg.getBoolean("grounded")) {
                grounded++;
            }
            for (Tag joint0 : leg.getCompound("built").getList("joints", 10)) {
                CompoundTag joint = (CompoundTag) joint0;
                // Each joint has two ends: the UUID under parent with point pp, and the UUID under
                // child with point cp.
                for (String[] end : new String[][] {
                    {"parent", "pp"}, {"child", "cp"}
                }) {
                    anchors++;
                    // A UUID that names no ship in this container counts as missing and is not
                    // tested against any plot.
                    if (container.getSubLevel(joint.getUUID(end[0])) instanceof ServerSubLevel named) {
                        if (named.getPlot().contains(getVec(joint, end[1]))) {
                            inside++;
                        }
                    } else {
                        missing++;
                    }
                }
            }
        }
        // The reported body position is the ship's logical pose position, not the core's block.
        Vector3d at = ship.logicalPose().position();
        // The root locale keeps the decimal point fixed whatever the server's locale.
        return String.format(
            Locale.ROOT,
            "walker core at %s on ship %s (body at %.2f %.2f %.2f): %d legs, %d/%d joint anchors inside their ships' plots%s, %d feet grounded",
            core.getBlockPos().toShortString(), ship.getUniqueId(),
            at.x(), at.y(), at.z(),
            legs.size(), inside, anchors,
            missing > 0 ? " (" + missing + " name a ship not in this level)" : "",
            grounded
        );
    }
    
    /**
     * The walker cores in the loaded chunks of one ship's plot.
     */
    private static List<BlockEntity> walkerCores(final ServerSubLevel ship) throws ReflectiveOperationException {
        List<BlockEntity> cores = new ArrayList<>();
        // Only chunks of the plot that are loaded are searched, so cores in unloaded chunks are
        // neither moved, driven nor described.
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                // When the core class has a lookup, its result is used as returned; anything that
                // is not a block entity is skipped.
                Object core = coreOf != null ? coreOf.invoke(null, blockEntity)
                    : coreClass.isInstance(blockEntity) ? blockEntity : null;
                if (core instanceof BlockEntity found) {
                    cores.add(found);
                }
            }
        }
        return cores;
    }
    
    private static Vector3d getVec(final CompoundTag tag, final String key) {
        // A vector is stored as three doubles under the key plus x, y and z; a missing key reads
        // as 0.
        return new Vector3d(tag.getDouble(key + "x"), tag.getDouble(key + "y"), tag.getDouble(key + "z"));
    }
    
    private static void putVec(final CompoundTag tag, final String key, final Vector3d v) {
        tag.putDouble(key + "x", v.x);
        tag.putDouble(key + "y", v.y);
        tag.putDouble(key + "z", v.z);
    }
    
    /**
     * Synchronized, with resolved set before the lookup, so the lookup runs once and a failure is
     * never retried.
     */
    private static synchronized boolean resolve() {
        if (resolved) {
            return usable;
        }
        resolved = true;
        try {
            coreClass = Class.forName(CORE_CLASS);
            try {
                // A missing lookup method is tolerated; every other missing member fails the whole
                // resolution.
                coreOf = coreClass.getMethod("of", BlockEntity.class);
            } catch (NoSuchMethodException e) {
                coreOf = null;
            }
            saveLegs = coreClass.getMethod("saveLegs");
            loadLegs = coreClass.getMethod("loadLegs", ListTag.class);
            surfaceUp = coreClass.getField("surfaceUp");
            toSurface = coreClass.getField("toSurface");
            remapCore = Class.forName(COPY_CLASS).getMethod("remapCore", CompoundTag.class, java.util.function.Function.class, java.util.function.Function.class);
            Class<?> remnants = Class.forName(REMNANTS_CLASS);
            // The registry getter and its map are looked up as declared members and made
            // accessible, so non-public ones are reached too.
            remnantsOf = remnants.getDeclaredMethod("get", ServerLevel.class);
            remnantsOf.setAccessible(true);
            // its map of hull uuid to the saved remnant
            remnantEntries = remnants.getDeclaredField("entries");
            remnantEntries.setAccessible(true);
            // Set only after every member was found, so a partial resolution leaves the compat
            // unusable.
            usable = true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("Let It Walk's classes are not as expected (another version?); walkers will not follow ship moves", e);
        }
        return usable;
    }
    
    private static void warnOnce(final String what, final Throwable e) {
        // Shared by every path in this class, so only the first failure of any kind is logged.
        if (!warned) {
            warned = true;
            LOGGER.warn("[IPShipPortal] let it walk: {}: {}", what, e.toString());
        }
    }
}
