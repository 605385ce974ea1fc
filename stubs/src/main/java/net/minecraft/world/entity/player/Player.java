// Stand-in for Minecraft's Player: a living entity with the player's pose sizes, which checks
// whether a pose fits and whether it may step off an edge.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC)
        .sized(0.6F, 1.8F).build("minecraft:player");
    private static final EntityDimensions STANDING = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final EntityDimensions CROUCHING = EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
    private static final EntityDimensions LYING = EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);

    private final String name;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, String name) {
        super(TYPE, level);
        this.name = name;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Whether the player may change blocks: not in adventure or spectator mode. */
    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public double blockInteractionRange() {
        return 4.5;
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> CROUCHING;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK, SLEEPING -> LYING;
            default -> STANDING;
        };
    }

    /** Whether the pose's box, where the player stands, holds no block. */
    protected boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()).deflate(1.0E-7));
    }

    /** Whether, moved by the deltas, the player would have no block under its feet down to the distance. */
    protected boolean canFallAtLeast(double deltaX, double deltaZ, float fallDistance) {
        AABB box = getBoundingBox();
        return level().noCollision(this, new AABB(box.minX + deltaX, box.minY - fallDistance - 1.0E-5F, box.minZ + deltaZ,
            box.maxX + deltaX, box.minY, box.maxZ + deltaZ));
    }

    /**
     * While sneaking on the ground and moving itself not upwards, shrinks each horizontal part of
     * the movement (x alone, z alone, then both) by steps of 0.05 until the moved box keeps a
     * block under its feet within a step's height (0.6); a part that reaches 0.05 becomes 0.
     */
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 delta, MoverType type) {
        float step = 0.6F;
        if (abilities.flying || delta.y > 0 || (type != MoverType.SELF && type != MoverType.PLAYER)
            || !isShiftKeyDown() || !onGround() || canFallAtLeast(0, 0, step)) {
            return delta;
        }
        double x = delta.x;
        double z = delta.z;
        double stepX = Math.signum(x) * 0.05;
        double stepZ = Math.signum(z) * 0.05;
        while (x != 0 && canFallAtLeast(x, 0, step)) {
            x = Math.abs(x) <= 0.05 ? 0 : x - stepX;
        }
        while (z != 0 && canFallAtLeast(0, z, step)) {
            z = Math.abs(z) <= 0.05 ? 0 : z - stepZ;
        }
        while (x != 0 && z != 0 && canFallAtLeast(x, z, step)) {
            x = Math.abs(x) <= 0.05 ? 0 : x - stepX;
            z = Math.abs(z) <= 0.05 ? 0 : z - stepZ;
        }
        return new Vec3(x, delta.y, z);
    }

    public abstract void sendSystemMessage(Component message);

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
