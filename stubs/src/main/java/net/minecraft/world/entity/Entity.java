// Stand-in for Minecraft's Entity: a thing in a level with a position, box, motion, id and saved
// data. A level ticks it; removing it tells its level, which then lets it go. With Sable its move
// collides with the ships around it, and it keeps the ship it moves with (EntityMovementExtension).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity implements dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    public boolean noPhysics;
    public float fallDistance;
    /** The rotation at the start of the tick. */
    public float yRotO;
    public float xRotO;
    public boolean hurtMarked;
    private final Set<String> tags = new HashSet<>();
    private int portalCooldown;
    private boolean onGround;
    private boolean shiftKeyDown;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    @Nullable
    private dev.ryanhcode.sable.sublevel.SubLevel trackingSubLevel;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = getDimensions(Pose.STANDING).makeBoundingBox(position);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return Component.literal(type.toString());
    }

    /** Where the entity is drawn in a frame: between its last tick's position and this one. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public void setPortalCooldown(int ticks) {
        portalCooldown = ticks;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Whether the entity goes into its chunk's save: not once removed, nor while it rides. */
    public boolean shouldBeSaved() {
        return !isRemoved() && !isPassenger();
    }

    /** The look direction; the stand-in does not interpolate it. */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.getVehicle() != null) {
            root = root.getVehicle();
        }
        return root;
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    public void removeVehicle() {
        stopRiding();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        moveTo(x, y, z);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
    }

    protected AABB makeBoundingBox() {
        return getDimensions(Pose.STANDING).makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    /** The box frustum culling tests: the bounding box. */
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public float getEyeHeight() {
        return getDimensions(Pose.STANDING).eyeHeight();
    }

    /** The unit vector the entity looks along, from its rotations (degrees, y up, yaw 0 = +z). */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The eye position; the stand-in does not interpolate it. */
    /** The block the entity looks at within reach (fluids when asked; the stand-in has none). */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
            includeFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public float getBbWidth() {
        return getDimensions(Pose.STANDING).width();
    }

    public float getBbHeight() {
        return getDimensions(Pose.STANDING).height();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * Moves by the delta (a stand-in entity does not collide with blocks on the way), is touched by
     * the blocks its box is then in, and is slowed by the block it stands on.
     */
    public void move(MoverType type, Vec3 delta) {
        delta = maybeBackOffFromEdge(delta, type);
        if (!noPhysics && net.neoforged.fml.ModList.get().isLoaded("sable")) {
            // Sable's part: the move collides with the blocks of the ships around the entity, and
            // the ship that stops a fall carries it.
            var info = dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision.collide(
                this, delta, getDeltaMovement(), new dev.ryanhcode.sable.api.math.LevelReusedVectors());
            delta = info.motion;
            trackingSubLevel = info.trackingSubLevel;
            if (info.verticalCollisionBelow) {
                setOnGround(true);
            }
        }
        setPos(position().add(delta));
        checkInsideBlocks();
        float speedFactor = getBlockSpeedFactor();
        setDeltaMovement(getDeltaMovement().multiply(speedFactor, 1.0, speedFactor));
    }

    @Override
    @Nullable
    public dev.ryanhcode.sable.sublevel.SubLevel sable$getTrackingSubLevel() {
        return trackingSubLevel;
    }

    @Override
    public void sable$setTrackingSubLevel(@Nullable dev.ryanhcode.sable.sublevel.SubLevel subLevel) {
        trackingSubLevel = subLevel;
    }

    /** The movement as it is; a player shrinks it so as not to step off an edge while sneaking. */
    protected Vec3 maybeBackOffFromEdge(Vec3 delta, MoverType type) {
        return delta;
    }

    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!isAlive()) {
                return;
            }
            BlockState state = level().getBlockState(pos);
            state.entityInside(level(), pos, this);
            onInsideBlock(state);
        }
    }

    protected void onInsideBlock(BlockState state) {
    }

    /** The speed factor of the block at the feet, or else of the block half a block below them. */
    protected float getBlockSpeedFactor() {
        float factor = level().getBlockState(blockPosition()).getBlock().getSpeedFactor();
        return factor != 1.0F ? factor : level().getBlockState(blockPosBelowFeet()).getBlock().getSpeedFactor();
    }

    /** The jump factor of the block at the feet, or else of the block half a block below them. */
    protected float getBlockJumpFactor() {
        float factor = level().getBlockState(blockPosition()).getBlock().getJumpFactor();
        return factor != 1.0F ? factor : level().getBlockState(blockPosBelowFeet()).getBlock().getJumpFactor();
    }

    private BlockPos blockPosBelowFeet() {
        return BlockPos.containing(position().x, getBoundingBox().minY - 0.500001, position().z);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    /** On the client, whether this game moves the entity itself (its own player); on the server, false. */
    public boolean isControlledByLocalInstance() {
        return false;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** One game tick: remembers the old position, then counts the tick. */
    public void tick() {
        xOld = xo = position.x;
        yOld = yo = position.y;
        zOld = zo = position.z;
        tickCount++;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            level.onEntityRemoved(this);
        }
    }

    /** Moves the entity into the transition's level and place; a non-player comes back as a copy there. */
    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        ServerLevel to = transition.newLevel();
        if (to == level) {
            teleportTo(transition.pos().x, transition.pos().y, transition.pos().z);
            return this;
        }
        Entity copy = type.create(to);
        if (copy == null) {
            return null;
        }
        copy.load(saveWithoutId(new CompoundTag()));
        copy.moveTo(transition.pos().x, transition.pos().y, transition.pos().z);
        remove(RemovalReason.CHANGED_DIMENSION);
        to.addFreshEntity(copy);
        return copy;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** Mounts the vehicle; force also mounts where the vehicle would refuse a rider. */
    public boolean startRiding(Entity entity, boolean force) {
        if (force && vehicle != null) {
            stopRiding();
        }
        return startRiding(entity);
    }

    public boolean startRiding(Entity entity) {
        if (vehicle != null || entity == this) {
            return false;
        }
        vehicle = entity;
        entity.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** NeoForge's per-entity data that is saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public boolean save(CompoundTag tag) {
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(position.x, position.y, position.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (motion.size() == 3) {
            deltaMovement = new Vec3(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (rotation.size() == 2) {
            yRot = rotation.getFloat(0);
            xRot = rotation.getFloat(1);
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        if (pos.size() == 3) {
            moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + type + "'/" + id + ", l='" + level.dimension().location()
            + "', x=" + String.format("%.2f", position.x) + ", y=" + String.format("%.2f", position.y)
            + ", z=" + String.format("%.2f", position.z) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
