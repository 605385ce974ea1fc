/*
 * Client-side helpers for the portal wand on ships. They tell whether a position is in a ship's
 * plot and which live client ship owns it, and they check that each side's corners share one
 * frame: all on one ship, or all off ships. `viewRay` expresses the player's eye and view
 * direction in a ship's plot space for casting. `pushShipFrame` pushes a ship's render rotation
 * and scale and returns the camera in ship space for drawing. Positions in plot space that no live
 * ship owns have no frame, so they give null or false results.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3dc;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.peripheral.wand.ProtoPortal;
import velretix.imm_ptl.peripheral.wand.ProtoPortalSide;

/**
 * Client-side helpers for the portal wand on ships: which frame a position
 * is in, the view ray put into a ship's plot space, and the ship's render
 * transform for drawing.
 */
public final class IPShipPortalWandClient {
    private IPShipPortalWandClient() {
    }
    
    public static boolean inPlot(Vec3 pos) {
        return IPSableCompatHelper.isPlotSpacePosition(pos.x, pos.z);
    }
    
    private static @Nullable ClientSubLevel shipAt(Vec3 pos) {
        ClientLevel level = Minecraft.getInstance().level;
        // Null when there is no client level, no owning ship, a ship that is not a
        // `ClientSubLevel`, or a removed ship.
        return level != null && Sable.HELPER.getContaining(level, pos) instanceof ClientSubLevel ship && !ship.isRemoved() ? ship : null;
    }

    /**
     * Whether two positions may serve as the corners of one side: both on
     * the same live ship, or both off ships. A plot position with no ship
     * has no frame.
     */
    public static boolean sameFrame(Vec3 a, Vec3 b) {
        if (inPlot(a) && inPlot(b)) {
            ClientSubLevel ship = shipAt(a);
            // Compares by identity, so two corners on different ships fail, and so do two plot
            // corners that no ship owns.
            return ship != null && ship == shipAt(b);
        }

        // Reached only when at least one position is off-plot: a mixed pair (one in plot, one not)
        // gives false, and both off ships gives true.
        return inPlot(a) == inPlot(b);
    }
    
    /**
     * The player's ordinary block pick.
     */
    public static HitResult pick(Player player, double range) {
        return player.pick(range, 1f, false);
    }
    
    /**
     * The view to cast through for a frame: eye and direction as they are
     * off ships, or put into the ship's plot space through its logical pose.
     * Null when the ship is gone.
     */
    public static Vec3 @Nullable [] viewRay(Player player, Vec3 framePos) {
        // Eye position and view vector are both taken at partial tick 1.
        Vec3 eye = Sable.HELPER.getEyePositionInterpolated(player, 1f);
        Vec3 direction = player.getViewVector(1f);
        if (!inPlot(framePos)) {
            // Off any ship - the eye is already a world position.
            return new Vec3[]{eye, direction};
        }

        ClientSubLevel ship = shipAt(framePos);
        if (ship == null) {
            return null;
        }

        Pose3dc pose = ship.logicalPose();
        // The eye is mapped as a position and the direction as a normal, so the direction is
        // rotated and scaled back but not translated.
        return new Vec3[]{pose.transformPositionInverse(eye), pose.transformNormalInverse(direction)};
    }
    
    /**
     * Pushes the ship's render rotation and scale onto the pose stack.
     * Returns the camera position in ship space, or null when the ship is
     * gone (nothing is pushed then).
     */
    public static @Nullable Vec3 pushShipFrame(PoseStack stack, Vec3 framePos, Vec3 camera) {
        ClientSubLevel ship = shipAt(framePos);
        if (ship == null) {
            return null;
        }

        // Uses the render pose, not the logical one. Translation is not pushed; the caller draws
        // relative to the returned camera position instead.
        Pose3dc pose = ship.renderPose();
        Vector3dc scale = pose.scale();
        // A pose is pushed only on this path, so a caller that gets a non-null result must pop it.
        stack.pushPose();
        stack.mulPose(new Quaternionf(pose.orientation()));
        stack.scale((float) scale.x(), (float) scale.y(), (float) scale.z());
        return pose.transformPositionInverse(camera);
    }
    
    /**
     * Why the pending portal cannot be made, or null when every side's
     * corners are in one frame.
     */
    public static @Nullable String whyNot(ProtoPortal pending) {
        return sideInOneFrame(pending.firstSide) && sideInOneFrame(pending.secondSide) ? null : "The corners of one side must all be on the same ship, or all off ships";
    }

    private static boolean sideInOneFrame(@Nullable ProtoPortalSide side) {
        // A missing side or a missing corner counts as being in one frame; only corners that are
        // present are checked against `leftBottom`.
        return side == null || (side.rightBottom == null || sameFrame(side.leftBottom, side.rightBottom))
                && (side.leftTop == null || sameFrame(side.leftBottom, side.leftTop));
    }
}
