/*
 * Places one side of a portal according to the pose of a ship, found by UUID in a dimension, so
 * that the side moves with the ship. Each animation query looks up the carrier's pose: on the
 * server from the level's sub-level container, on the client through the client access. `deltaFor`
 * turns that pose into a delta, and the result is cached in the `last*` fields. When the ship
 * cannot be found, the cached delta is returned again, so the side stays where it was last seen.
 * The cache and the ship's identity are saved through `toTag` and read back by `fromTag`, which
 * `init` registers under `ID`. `deltaFor` is also called when a portal is generated on a ship, so
 * both paths apply the same transform.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import velretix.imm_ptl.core.compat.sable_straddle.IPShipScale;
import velretix.imm_ptl.core.portal.animation.AnimationContext;
import velretix.imm_ptl.core.portal.animation.AnimationResult;
import velretix.imm_ptl.core.portal.animation.DeltaUnilateralPortalState;
import velretix.imm_ptl.core.portal.animation.PortalAnimationDriver;
import velretix.q_misc_util.Helper;
import velretix.q_misc_util.MiscHelper;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Where a ship portal's side is - derived from the carrying ship's pose,
 * so the side follows the ship as the ship moves.
 * <p>
 * The offset is where the plot origin is transformed to by the ship's pose,
 * minus the plot origin; the rotation is the ship's own orientation; the
 * size scaling is the ship's scale, left out when it is 1.
 */
public final class IPShipPortalDriver implements PortalAnimationDriver, IPShipMount {
    /**
     * Written as the tag's "type" entry by `toTag` and used as the deserializer key in `init`, so
     * the two must stay the same value.
     */
    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("ip_aeronautics", "ship_anchor");
    
    public final ResourceKey<Level> dimension;
    public final UUID carrier;
    /**
     * The fixed plot-space point that `deltaFor` maps through the ship's pose; its displacement
     * becomes the side's offset.
     */
    public final Vec3 plotOrigin;
    
    // Last transform we successfully read, held when the ship has gone away.
    private Vec3 lastOffset;
    private DQuaternion lastRotation;
    /**
     * A single uniform factor, because `sizeScaling` only builds vectors with three equal
     * components; 1 means no scaling.
     */
    private double lastScale;
    
    // Whether the ship was found on the most recent read.
    private boolean carrierSeen;
    
    /**
     * Registers `fromTag` under `ID`, so that saved tags whose type is `ID` can be read back as
     * this driver.
     */
    public static void init() {
        PortalAnimationDriver.registerDeserializer(ID, IPShipPortalDriver::fromTag);
    }
    
    public IPShipPortalDriver(
        ResourceKey<Level> dimension, UUID carrier, Vec3 plotOrigin,
        Vec3 lastOffset, DQuaternion lastRotation
    ) {
        // Starts unscaled, with a scale of 1.
        this(dimension, carrier, plotOrigin, lastOffset, lastRotation, 1);
    }
    
    public IPShipPortalDriver(
        ResourceKey<Level> dimension, UUID carrier, Vec3 plotOrigin,
        Vec3 lastOffset, DQuaternion lastRotation, double lastScale
    ) {
        this.dimension = dimension;
        this.carrier = carrier;
        this.plotOrigin = plotOrigin;
        this.lastOffset = lastOffset;
        this.lastRotation = lastRotation;
        this.lastScale = lastScale;
    }
    
    /**
     * Reads the keys that `toTag` writes. A missing "lastScale" loads as 1, which matches `toTag`
     * leaving out scales near 1. `carrierSeen` is not stored, so it starts false until the first
     * read.
     */
    private static IPShipPortalDriver fromTag(CompoundTag tag) {
        return new IPShipPortalDriver(
            ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("dimension"))
            ),
            tag.getUUID("carrier"),
            Helper.getVec3d(tag, "plotOrigin"),
            Helper.getVec3d(tag, "lastOffset"),
            DQuaternion.fromTag(tag.getCompound("lastRotation")),
            tag.contains("lastScale") ? tag.getDouble("lastScale") : 1
        );
    }
    
    @Override
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", ID.toString());
        tag.putString("dimension", dimension.location().toString());
        tag.putUUID("carrier", carrier);
        Helper.putVec3d(tag, "plotOrigin", plotOrigin);
        Helper.putVec3d(tag, "lastOffset", lastOffset);
        tag.put("lastRotation", lastRotation.toTag());
        if (!isUnscaled(lastScale)) {
            // Only non-default scales are written - tags without it load at 1.
            tag.putDouble("lastScale", lastScale);
        }
        return tag;
    }
    
    /**
     * The delta that moves a side at the given plot position to where the
     * ship's pose puts it. Shared by the driver and the generation-time
     * placement, so both compute the same transform.
     */
    public static DeltaUnilateralPortalState deltaFor(Pose3dc pose, Vec3 plotOrigin) {
        // The offset is how far the plot origin moves under the pose. For example, a pure
        // translation by (10, 0, 0) sends the origin (100, 64, 100) to (110, 64, 100), which gives
        // an offset of (10, 0, 0).
        Vector3d world = pose.transformPosition(new Vector3d(plotOrigin.x, plotOrigin.y, plotOrigin.z));
        // The JOML quaternion is copied component by component into a `DQuaternion`.
        Quaterniondc q = pose.orientation();
        return new DeltaUnilateralPortalState(
            new Vec3(world.x - plotOrigin.x, world.y - plotOrigin.y, world.z - plotOrigin.z),
            new DQuaternion(q.x(), q.y(), q.z(), q.w()),
            sizeScaling(IPShipScale.of(pose))
        );
    }
    
    private static @Nullable Vec3 sizeScaling(double scale) {
        // Null means the side keeps its own size. A scale of 2 gives (2, 2, 2).
        return isUnscaled(scale) ? null : new Vec3(scale, scale, scale);
    }
    
    private static boolean isUnscaled(double scale) {
        // Uses a tolerance of 1e-6: 1.0000005 counts as unscaled and gives null scaling, while
        // 1.00001 is kept.
        return Math.abs(scale - 1.0) <= 1e-06;
    }
    
    /**
     * The scale last read from the ship.
     */
    public double scale() {
        return lastScale;
    }
    
    @Override
    public @NotNull AnimationResult getAnimationResult(long tickTime, float partialTicks, AnimationContext context) {
        Pose3dc pose = carrierPose(context);
        if (pose != null) {
            DeltaUnilateralPortalState delta = deltaFor(pose, plotOrigin);
            // The new delta is cached so the side can stay in place later if the ship disappears.
            lastOffset = delta.offset();
            lastRotation = delta.rotation();
            // Recovers the uniform scale from the x component, since all three components are
            // equal; null scaling maps back to 1.
            lastScale = delta.sizeScaling() == null ? 1 : delta.sizeScaling().x;
            carrierSeen = true;
            return new AnimationResult(delta, false);
        }
        // Returns the cached delta. If the ship was never seen, these are the values given to the
        // constructor or loaded from the tag.
        carrierSeen = false;
        // The ship is gone - keep the side frozen at its last place.
        return new AnimationResult(new DeltaUnilateralPortalState(
            lastOffset, lastRotation, sizeScaling(lastScale)
        ), false);
    }
    
    /**
     * Server: the carrier's logical pose, when the ship still exists.
     * Client: the pose given by the client access, which depends on whether
     * the context is ticking.
     */
    private @Nullable Pose3dc carrierPose(AnimationContext context) {
        if (context.isClientSide()) {
            // On the client, `isTicking` decides between the render pose and the logical pose (see
            // `clientPose`).
            return IPShipPortalsClientAccess.carrierPose(dimension, carrier, context.isTicking());
        }
        else {
            net.minecraft.server.level.ServerLevel level =
                MiscHelper.getServer().getLevel(dimension);
            // Any missing step (no level, no container, no sub-level, or a removed ship) yields
            // null, which freezes the side.
            SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
            SubLevel ship = container == null ? null : container.getSubLevel(carrier);
            return ship == null || ship.isRemoved() ? null : ship.logicalPose();
        }
    }
    
    /**
     * The carrier's render pose on a client ship when not ticking, otherwise
     * its logical pose.
     */
    static Pose3dc clientPose(SubLevel ship, boolean ticking) {
        // The render pose is used only for a client sub-level outside ticking; ticking and server
        // sub-levels use the logical pose.
        if (ship instanceof ClientSubLevel clientShip && !ticking) {
            return clientShip.renderPose();
        }
        else {
            return ship.logicalPose();
        }
    }
    
    @Override
    public Vec3 plotOrigin() {
        return plotOrigin;
    }
    
    @Override
    public UUID carrier() {
        return carrier;
    }
    
    /**
     * Was the carrier found by the most recent read.
     */
    public boolean carrierSeen() {
        return carrierSeen;
    }
    
    @Override
    public @Nullable DeltaUnilateralPortalState getEndingResult(long tickTime, AnimationContext context) {
        // Still follows the ship on ending - never a fade.
        return null;
    }
    
    @Override
    public Component getInfo() {
        return Component.literal("Mounted on ship " + carrier);
    }
}
