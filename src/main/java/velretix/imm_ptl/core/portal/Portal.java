/*
 * A portal: a flat rectangle in one dimension that shows and leads to a place in another. This
 * side is the origin with the unit axes W and H (the normal W x H points to the front); the other
 * side is the destination, reached by turning with the rotation and scaling by the scale. Points map
 * as destPos + rotate(p - originPos) * scale. The portal is an entity, so it is saved with its chunk
 * and ticks with its level: on the server each tick posts ServerPortalTickEvent, runs the
 * animation of an animated holder and resolves the cluster partners saved by id.
 */
package velretix.imm_ptl.core.portal;

import java.util.function.Consumer;

import de.nick1st.imm_ptl.events.ServerPortalTickEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.api.ImmPtlEntityExtension;
import velretix.imm_ptl.core.compat.IPPortalTeleportExempt;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.animation.PortalAnimation;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.shape.PortalShape;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;
import velretix.q_misc_util.Helper;
import velretix.q_misc_util.my_util.DQuaternion;
import velretix.q_misc_util.my_util.Plane;
import velretix.q_misc_util.my_util.RayTraceResult;

public class Portal extends Entity {
    public static EntityType<Portal> ENTITY_TYPE = EntityType.Builder.<Portal>of(Portal::new, MobCategory.MISC)
        .sized(1, 1).fireImmune().build("ip_aeronautics:portal");

    /**
     * Told whenever a portal's size or scale changes; may be null.
     */
    @Nullable
    public static Consumer<Portal> SCALE_UNIT_CHANGED = null;

    private static final double MATCH_EPSILON = 1.0e-3;

    private Vec3 axisW = new Vec3(1, 0, 0);
    private Vec3 axisH = new Vec3(0, 1, 0);
    private double width = 1;
    private double height = 1;
    private double thickness = 0;
    @Nullable
    private ResourceKey<Level> dimensionTo;
    private Vec3 destination = Vec3.ZERO;
    @Nullable
    private DQuaternion rotation;
    private double scaling = 1;
    private boolean teleportable = true;
    private boolean visible = true;
    private boolean fuseView = false;
    private boolean teleportChangesScale = false;
    public boolean isGlobalPortal = false;
    public final PortalAnimation animation = new PortalAnimation();
    final PortalExtension extension = new PortalExtension();
    private boolean syncNextTick;
    private double lastWidth = Double.NaN;
    private double lastHeight = Double.NaN;
    private double lastScaling = Double.NaN;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
        updateCache();
    }

    // geometry of this side

    public Vec3 getOriginPos() {
        return position();
    }

    public void setOriginPos(Vec3 pos) {
        setPos(pos);
        updateCache();
    }

    public Vec3 getAxisW() {
        return axisW;
    }

    public Vec3 getAxisH() {
        return axisH;
    }

    /**
     * Sets the width and height axes; both are normalized, and H is made square to W.
     */
    public void setOrientation(Vec3 newAxisW, Vec3 newAxisH) {
        axisW = newAxisW.normalize();
        axisH = newAxisH.subtract(axisW.scale(newAxisH.dot(axisW))).normalize();
        updateCache();
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
        updateCache();
    }

    /**
     * The unit normal W x H; the front, where getDistanceToPlane is positive, is on its side.
     */
    public Vec3 getNormal() {
        return axisW.cross(axisH).normalize();
    }

    /**
     * The direction something leaves the far side in: the turned -normal.
     */
    public Vec3 getContentDirection() {
        return transformLocalVecNonScale(getNormal().scale(-1));
    }

    public DQuaternion getOrientationRotation() {
        return PortalManipulation.getPortalOrientationQuaternion(axisW, axisH);
    }

    // the other side

    @Nullable
    public ResourceKey<Level> getDestDim() {
        return dimensionTo;
    }

    public void setDestDim(ResourceKey<Level> dimension) {
        dimensionTo = dimension;
    }

    public Vec3 getDestPos() {
        return destination;
    }

    public void setDestination(Vec3 destination) {
        this.destination = destination;
        updateCache();
    }

    /**
     * The rotation from this side to the other, or null when the portal does not turn.
     */
    @Nullable
    public DQuaternion getRotation() {
        return rotation;
    }

    public DQuaternion getRotationD() {
        return rotation == null ? DQuaternion.identity : rotation;
    }

    public void setRotation(@Nullable DQuaternion rotation) {
        this.rotation = rotation;
        updateCache();
    }

    public double getScale() {
        return scaling;
    }

    public double getScaling() {
        return scaling;
    }

    public void setScaling(double scaling) {
        this.scaling = scaling;
        updateCache();
    }

    public boolean hasScaling() {
        return scaling != 1.0;
    }

    public boolean isTeleportChangesScale() {
        return teleportChangesScale;
    }

    public void setTeleportChangesScale(boolean teleportChangesScale) {
        this.teleportChangesScale = teleportChangesScale;
    }

    // transforms

    public Vec3 transformPoint(Vec3 point) {
        return destination.add(transformLocalVec(point.subtract(getOriginPos())));
    }

    public Vec3 inverseTransformPoint(Vec3 point) {
        return getOriginPos().add(inverseTransformLocalVec(point.subtract(destination)));
    }

    public Vec3 transformLocalVec(Vec3 vec) {
        return transformLocalVecNonScale(vec).scale(scaling);
    }

    public Vec3 transformLocalVecNonScale(Vec3 vec) {
        return rotation == null ? vec : rotation.rotate(vec);
    }

    public Vec3 inverseTransformLocalVec(Vec3 vec) {
        return inverseTransformLocalVecNonScale(vec).scale(1.0 / scaling);
    }

    public Vec3 inverseTransformLocalVecNonScale(Vec3 vec) {
        return rotation == null ? vec : rotation.getConjugated().rotate(vec);
    }

    // the plane and the area

    /**
     * Signed distance along the normal; positive in front.
     */
    public double getDistanceToPlane(Vec3 pos) {
        return pos.subtract(getOriginPos()).dot(getNormal());
    }

    public boolean isInFrontOfPortal(Vec3 pos) {
        return getDistanceToPlane(pos) > 0;
    }

    /**
     * Whether the point, projected onto the plane, falls inside the rectangle.
     */
    public boolean isPointInPortalProjection(Vec3 pos) {
        Vec3 offset = pos.subtract(getOriginPos());
        return Math.abs(offset.dot(axisW)) <= width / 2 && Math.abs(offset.dot(axisH)) <= height / 2;
    }

    public Vec3 getNearestPointInPortal(Vec3 pos) {
        Vec3 offset = pos.subtract(getOriginPos());
        double w = Math.max(-width / 2, Math.min(width / 2, offset.dot(axisW)));
        double h = Math.max(-height / 2, Math.min(height / 2, offset.dot(axisH)));
        return getOriginPos().add(axisW.scale(w)).add(axisH.scale(h));
    }

    public double getDistanceToNearestPointInPortal(Vec3 pos) {
        return getNearestPointInPortal(pos).distanceTo(pos);
    }

    /**
     * Where the segment crosses the portal's area from its front, or null when it misses it or
     * does not cross the plane from the front.
     */
    @Nullable
    public RayTraceResult rayTrace(Vec3 from, Vec3 to) {
        double fromDistance = getDistanceToPlane(from);
        double toDistance = getDistanceToPlane(to);
        if (fromDistance <= 0 || toDistance > 0) {
            return null;
        }
        double fraction = fromDistance / (fromDistance - toDistance);
        Vec3 hit = from.add(to.subtract(from).scale(fraction));
        if (!isPointInPortalProjection(hit)) {
            return null;
        }
        return new RayTraceResult(hit, fraction, getNormal());
    }

    /**
     * Whether a movement from the front to the back passes through the area.
     */
    public boolean isMovedThroughPortal(Vec3 before, Vec3 after) {
        return isInFrontOfPortal(before) && !isInFrontOfPortal(after) && rayTrace(before, after) != null;
    }

    /**
     * The box of the area, with no thickness along the normal.
     */
    public AABB getThinBoundingBox() {
        Vec3 origin = getOriginPos();
        Vec3 halfW = axisW.scale(width / 2);
        Vec3 halfH = axisH.scale(height / 2);
        Vec3 a = origin.add(halfW).add(halfH);
        Vec3 b = origin.subtract(halfW).subtract(halfH);
        Vec3 c = origin.add(halfW).subtract(halfH);
        Vec3 d = origin.subtract(halfW).add(halfH);
        return new AABB(
            Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
            Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)), Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)),
            Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)), Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z))
        );
    }

    /**
     * About half the diagonal of the destination-side area.
     */
    public double getDestAreaRadiusEstimation() {
        return Math.hypot(width, height) / 2 * scaling;
    }

    public PortalShape getPortalShape() {
        return RectangularPortalShape.INSTANCE;
    }

    /**
     * The plane that cuts away what lies between the destination and the view behind it.
     */
    @Nullable
    public Plane getInnerClipping() {
        return new Plane(destination, getContentDirection());
    }

    /**
     * An extra view-matrix factor for this portal: the view turned with its rotation (the factor
     * takes a direction on the other side back to this one); none when the portal does not turn.
     */
    @Nullable
    public Matrix4f getAdditionalCameraTransformation() {
        return rotation == null ? null : new Matrix4f().rotation(rotation.getConjugated().toMcQuaternion());
    }

    // worlds and flags

    public Level getOriginWorld() {
        return level();
    }

    @Nullable
    public Level getDestWorld() {
        return getDestinationWorld();
    }

    /**
     * The level of the destination dimension on this portal's side (server or client).
     */
    @Nullable
    public Level getDestinationWorld() {
        if (dimensionTo == null) {
            return null;
        }
        if (dimensionTo == level().dimension()) {
            return level();
        }
        if (level().isClientSide()) {
            return ClientWorldLoader.getWorld(dimensionTo);
        }
        MinecraftServer server = level().getServer();
        return server == null ? null : server.getLevel(dimensionTo);
    }

    public boolean isTeleportable() {
        return teleportable;
    }

    public boolean getTeleportable() {
        return teleportable;
    }

    public void setTeleportable(boolean teleportable) {
        this.teleportable = teleportable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIsVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getIsGlobal() {
        return isGlobalPortal;
    }

    public boolean isFuseView() {
        return fuseView;
    }

    public void setFuseView(boolean fuseView) {
        this.fuseView = fuseView;
    }

    /**
     * Whether this portal may carry the entity: it teleports, the entity is no portal and not exempt
     * from portals, and the entity's own extension allows it.
     */
    public boolean canTeleportEntity(Entity entity) {
        if (!teleportable || entity instanceof Portal || entity instanceof IPPortalTeleportExempt || entity.isRemoved()) {
            return false;
        }
        return !(entity instanceof ImmPtlEntityExtension extension) || extension.imm_ptl_canTeleportThroughPortal(this);
    }

    // states

    public UnilateralPortalState getThisSideState() {
        return new UnilateralPortalState(level().dimension(), getOriginPos(), getOrientationRotation(), width, height, thickness);
    }

    public UnilateralPortalState getOtherSideState() {
        return new UnilateralPortalState(
            dimensionTo == null ? level().dimension() : dimensionTo, destination,
            getRotationD().hamiltonProduct(getOrientationRotation()),
            width * scaling, height * scaling, thickness * scaling
        );
    }

    /**
     * Moves this side; the other side keeps its place, so the rotation and scale follow.
     */
    public void setThisSideState(UnilateralPortalState state) {
        setPortalState(UnilateralPortalState.combine(state, getOtherSideState()));
    }

    public void setOtherSideState(UnilateralPortalState state) {
        setPortalState(UnilateralPortalState.combine(getThisSideState(), state));
    }

    public PortalState getPortalState() {
        return UnilateralPortalState.combine(getThisSideState(), getOtherSideState());
    }

    public void setPortalState(PortalState state) {
        setPos(state.thisSidePosition);
        axisW = state.thisSideOrientation.rotate(new Vec3(1, 0, 0)).normalize();
        axisH = state.thisSideOrientation.rotate(new Vec3(0, 1, 0)).normalize();
        width = state.width;
        height = state.height;
        thickness = state.thickness;
        dimensionTo = state.otherSideDimension;
        destination = state.otherSidePosition;
        rotation = DQuaternion.isClose(state.rotation, DQuaternion.identity, 1.0e-9) ? null : state.rotation;
        scaling = state.scaling;
        updateCache();
    }

    // cluster and animation

    /**
     * The cluster member that holds the running animation: this portal, a partner, or null when
     * none is animated.
     */
    @Nullable
    public Portal getAnimationHolder() {
        if (animation.hasAnimationDriver()) {
            return this;
        }
        for (Portal partner : new Portal[]{extension.flippedPortal, extension.reversePortal, extension.parallelPortal}) {
            if (partner != null && partner.animation.hasAnimationDriver()) {
                return partner;
            }
        }
        return null;
    }

    /**
     * Moves the flipped, reverse and parallel partners so they match this portal again.
     */
    public void rectifyClusterPortals(boolean sync) {
        extension.rectifyClusterPortals(this, sync);
    }

    /**
     * True when b undoes a: b stands at a's destination, faces the way a's content leaves, and
     * leads back to a's origin.
     */
    public static boolean isReversePortal(Portal a, Portal b) {
        return a != b
            && b.level().dimension() == a.getDestDim()
            && b.getDestDim() == a.level().dimension()
            && b.getOriginPos().distanceTo(a.getDestPos()) < MATCH_EPSILON * Math.max(1, a.getScale())
            && b.getDestPos().distanceTo(a.getOriginPos()) < MATCH_EPSILON
            && b.getNormal().dot(a.getContentDirection()) > 1 - MATCH_EPSILON;
    }

    // life cycle

    /**
     * Recomputes the box from the geometry, and tells SCALE_UNIT_CHANGED when the size or scale
     * changed.
     */
    public void reloadPortal() {
        updateCache();
    }

    /**
     * Reloads the portal now; the clients read its state from it (there is no network between
     * the two sides here).
     */
    public void reloadAndSyncToClient() {
        reloadPortal();
    }

    public void reloadAndSyncToClientNextTick() {
        syncNextTick = true;
    }

    protected void updateCache() {
        setBoundingBox(getThinBoundingBox());
        if (width != lastWidth || height != lastHeight || scaling != lastScaling) {
            boolean first = Double.isNaN(lastWidth);
            lastWidth = width;
            lastHeight = height;
            lastScaling = scaling;
            if (!first && SCALE_UNIT_CHANGED != null) {
                SCALE_UNIT_CHANGED.accept(this);
            }
        }
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (axisW != null) {
            setBoundingBox(getThinBoundingBox());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The client knows its cluster too: a client sync rectifies it (IPShipPortals.afterClientSync).
        extension.resolvePartners(this);
        if (!(level() instanceof ServerLevel)) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ServerPortalTickEvent(this));
        if (animation.hasAnimationDriver()) {
            animation.tick(this);
        }
        if (syncNextTick) {
            syncNextTick = false;
            reloadAndSyncToClient();
        }
    }

    // saving

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        int shipMountsBefore = IPShipPortals.shipMountCount(this);
        width = tag.getDouble("width");
        height = tag.getDouble("height");
        thickness = tag.getDouble("thickness");
        axisW = Helper.getVec3d(tag, "axisW").normalize();
        axisH = Helper.getVec3d(tag, "axisH").normalize();
        dimensionTo = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimensionTo")));
        destination = Helper.getVec3d(tag, "destination");
        rotation = tag.contains("rotation", Tag.TAG_COMPOUND) ? DQuaternion.fromTag(tag.getCompound("rotation")) : null;
        scaling = tag.contains("scale") ? tag.getDouble("scale") : 1.0;
        teleportChangesScale = tag.getBoolean("teleportChangesScale");
        teleportable = !tag.contains("teleportable") || tag.getBoolean("teleportable");
        visible = !tag.contains("isVisible") || tag.getBoolean("isVisible");
        fuseView = tag.getBoolean("fuseView");
        isGlobalPortal = tag.getBoolean("isGlobalPortal");
        animation.readFromTag(tag.getCompound("animation"));
        extension.readFromTag(tag);
        updateCache();
        if (level().isClientSide()) {
            IPShipPortals.afterClientSync(this, shipMountsBefore);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putDouble("width", width);
        tag.putDouble("height", height);
        tag.putDouble("thickness", thickness);
        Helper.putVec3d(tag, "axisW", axisW);
        Helper.putVec3d(tag, "axisH", axisH);
        tag.putString("dimensionTo", (dimensionTo == null ? level().dimension() : dimensionTo).location().toString());
        Helper.putVec3d(tag, "destination", destination);
        if (rotation != null) {
            tag.put("rotation", rotation.toTag());
        }
        tag.putDouble("scale", scaling);
        tag.putBoolean("teleportChangesScale", teleportChangesScale);
        tag.putBoolean("teleportable", teleportable);
        tag.putBoolean("isVisible", visible);
        tag.putBoolean("fuseView", fuseView);
        tag.putBoolean("isGlobalPortal", isGlobalPortal);
        tag.put("animation", animation.writeToTag());
        extension.writeToTag(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + level().dimension().location() + getOriginPos() + " -> "
            + (dimensionTo == null ? "?" : dimensionTo.location()) + destination + ", " + getUUID() + "}";
    }
}
