// Stand-in for Minecraft's Player: a living entity with the player's pose sizes, which checks
// whether a pose fits and whether it may step off an edge.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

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
    public EntityDimensions getDimensions(Pose pose) {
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

    public abstract void sendSystemMessage(Component message);

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
