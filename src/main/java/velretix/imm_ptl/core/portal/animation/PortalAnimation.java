/*
 * A portal's animation: the drivers that move each side, applied to the reference state the side
 * had when they started. It lives on the cluster's animation holder and advances once a game tick.
 */
package velretix.imm_ptl.core.portal.animation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.q_misc_util.Helper;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Keeps one list of drivers per side and, for each side, the reference state that the drivers'
 * deltas are measured from. Each tick first folds finished drivers into the reference, then
 * applies the remaining drivers' deltas in list order and writes the result to the portal before
 * reloading it. The server ticks it with the portal, and ClientPortalAnimationManagement ticks the
 * client copies. writeToTag and readFromTag keep the drivers, the references and the opening
 * countdown, so a running animation survives a save and load.
 */
public class PortalAnimation {
    public final List<PortalAnimationDriver> thisSideAnimations = new ArrayList<>();
    public final List<PortalAnimationDriver> otherSideAnimations = new ArrayList<>();
    /**
     * Null until the first animated tick of this side copies the portal's current state. It is
     * cleared once the side's last driver finishes, so a driver added later starts from wherever
     * the portal then is.
     */
    @Nullable
    public UnilateralPortalState thisSideReferenceState;
    @Nullable
    public UnilateralPortalState otherSideReferenceState;
    public final DefaultAnimation defaultAnimation = new DefaultAnimation();

    /**
     * The opening animation a new portal plays; it runs for durationTicks more ticks.
     */
    public static class DefaultAnimation {
        /**
         * Counts down on every tick, even one with no drivers, and never goes below 0.
         */
        public int durationTicks = 0;
    }

    public boolean hasAnimationDriver() {
        return !thisSideAnimations.isEmpty() || !otherSideAnimations.isEmpty();
    }

    /**
     * Advances one game tick: each side becomes its reference state moved by all its drivers'
     * deltas; finished drivers are dropped, their last deltas kept in the reference, and a side
     * with no drivers left forgets its reference.
     * A portal of a bound cluster then puts its loaded partners where its geometry says.
     */
    public void tick(Portal portal) {
        if (defaultAnimation.durationTicks > 0) {
            defaultAnimation.durationTicks--;
        }
        // With no drivers the portal is neither moved, reloaded nor rectified.
        if (!hasAnimationDriver()) {
            return;
        }
        AnimationContext context = new AnimationContext(portal.level().isClientSide(), true);
        // Drivers receive the level's game time with 0 partial ticks, so each result is taken at a
        // tick boundary.
        long time = portal.level().getGameTime();
        if (!thisSideAnimations.isEmpty()) {
            if (thisSideReferenceState == null) {
                thisSideReferenceState = portal.getThisSideState();
            }
            // Finished drivers are baked first, so their final deltas become part of the reference
            // and advance sees only the running drivers. Example: a reference at x = 0, a finished
            // driver with offset +2 and a running one with offset +1 give a reference at x = 2 and
            // a side at x = 3.
            thisSideReferenceState = bakeFinished(thisSideAnimations, thisSideReferenceState, time, context);
            UnilateralPortalState state = advance(thisSideAnimations, thisSideReferenceState, time, context);
            portal.setThisSideState(state);
            if (thisSideAnimations.isEmpty()) {
                thisSideReferenceState = null;
            }
        }
        if (!otherSideAnimations.isEmpty()) {
            if (otherSideReferenceState == null) {
                otherSideReferenceState = portal.getOtherSideState();
            }
            otherSideReferenceState = bakeFinished(otherSideAnimations, otherSideReferenceState, time, context);
            UnilateralPortalState state = advance(otherSideAnimations, otherSideReferenceState, time, context);
            portal.setOtherSideState(state);
            if (otherSideAnimations.isEmpty()) {
                otherSideReferenceState = null;
            }
        }
        // Reloads once, after both sides are set.
        portal.reloadPortal();
        if (PortalExtension.get(portal).bindCluster) {
            portal.rectifyClusterPortals(false);
        }
    }

    private static UnilateralPortalState advance(
        List<PortalAnimationDriver> drivers, UnilateralPortalState reference, long time, AnimationContext context
    ) {
        UnilateralPortalState state = reference;
        // Iterating a copy lets finished drivers be removed from the live list mid-loop without a
        // ConcurrentModificationException. Each delta applies to the previous result, and apply
        // multiplies the rotation in front, so a later driver's rotation turns the orientation
        // after the earlier ones.
        for (PortalAnimationDriver driver : List.copyOf(drivers)) {
            AnimationResult result = driver.getAnimationResult(time, 0, context);
            if (result.delta() != null) {
                state = state.apply(result.delta());
            }
            if (result.isFinished()) {
                drivers.remove(driver);
            }
        }
        return state;
    }

    private static UnilateralPortalState bakeFinished(
        List<PortalAnimationDriver> drivers, UnilateralPortalState reference, long time, AnimationContext context
    ) {
        UnilateralPortalState baked = reference;
        for (PortalAnimationDriver driver : List.copyOf(drivers)) {
            AnimationResult result = driver.getAnimationResult(time, 0, context);
            // A finished driver with a null delta is dropped and leaves the reference unchanged.
            if (result.isFinished()) {
                if (result.delta() != null) {
                    baked = baked.apply(result.delta());
                }
                drivers.remove(driver);
            }
        }
        return baked;
    }

    /**
     * Both driver lists are written even when empty. A reference is written only when set, and
     * readFromTag turns a missing one back into null.
     */
    public CompoundTag writeToTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("thisSide", writeDrivers(thisSideAnimations));
        tag.put("otherSide", writeDrivers(otherSideAnimations));
        if (thisSideReferenceState != null) {
            tag.put("thisSideReference", writeState(thisSideReferenceState));
        }
        if (otherSideReferenceState != null) {
            tag.put("otherSideReference", writeState(otherSideReferenceState));
        }
        tag.putInt("defaultDuration", defaultAnimation.durationTicks);
        return tag;
    }

    public void readFromTag(CompoundTag tag) {
        // Each list is cleared before it is filled, so reading replaces the current drivers. A
        // driver whose type has no registered reader is skipped without error.
        readDrivers(tag.getList("thisSide", Tag.TAG_COMPOUND), thisSideAnimations);
        readDrivers(tag.getList("otherSide", Tag.TAG_COMPOUND), otherSideAnimations);
        // A missing entry, or one that is not a compound, gives a null reference.
        thisSideReferenceState = tag.contains("thisSideReference", Tag.TAG_COMPOUND) ? readState(tag.getCompound("thisSideReference")) : null;
        otherSideReferenceState = tag.contains("otherSideReference", Tag.TAG_COMPOUND) ? readState(tag.getCompound("otherSideReference")) : null;
        // A tag without this key gives 0, meaning no opening animation.
        defaultAnimation.durationTicks = tag.getInt("defaultDuration");
    }

    private static ListTag writeDrivers(List<PortalAnimationDriver> drivers) {
        ListTag list = new ListTag();
        for (PortalAnimationDriver driver : drivers) {
            list.add(driver.toTag());
        }
        return list;
    }

    private static void readDrivers(ListTag list, List<PortalAnimationDriver> into) {
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            PortalAnimationDriver driver = PortalAnimationDriver.deserialize(list.getCompound(i));
            if (driver != null) {
                into.add(driver);
            }
        }
    }

    private static CompoundTag writeState(UnilateralPortalState state) {
        CompoundTag tag = new CompoundTag();
        // The dimension is saved as its location string. readState parses it back with
        // ResourceLocation.parse, which throws on a malformed id.
        tag.putString("dimension", state.dimension().location().toString());
        Helper.putVec3d(tag, "position", state.position());
        tag.put("orientation", state.orientation().toTag());
        tag.putDouble("width", state.width());
        tag.putDouble("height", state.height());
        tag.putDouble("thickness", state.thickness());
        return tag;
    }

    private static UnilateralPortalState readState(CompoundTag tag) {
        return new UnilateralPortalState(
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.parse(tag.getString("dimension"))),
            Helper.getVec3d(tag, "position"), DQuaternion.fromTag(tag.getCompound("orientation")),
            tag.getDouble("width"), tag.getDouble("height"), tag.getDouble("thickness")
        );
    }
}
