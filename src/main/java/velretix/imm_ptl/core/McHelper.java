/*
 * Static helpers over Minecraft's entities, levels and players.
 */
package velretix.imm_ptl.core;

import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.q_misc_util.MiscHelper;

public final class McHelper {
    /**
     * What a visitor returns to say "found" when it has no result of its own.
     */
    public static final Object placeholder = new Object();

    private McHelper() {
    }

    /**
     * Visits the entities of the type whose boxes touch the box, searching extraRadius further
     * so that large entities centred outside it are found; the first non-null result is returned.
     */
    @Nullable
    public static <T extends Entity, R> R traverseEntitiesByBox(
        Class<T> type, Level level, AABB box, double extraRadius, Function<T, R> visitor
    ) {
        for (T entity : level.getEntitiesOfClass(type, box.inflate(extraRadius), e -> e.getBoundingBox().intersects(box))) {
            R result = visitor.apply(entity);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Sets the position and the last-tick position, so this frame interpolates between the two.
     */
    public static void setPosAndLastTickPos(Entity entity, Vec3 pos, Vec3 lastTickPos) {
        entity.setPos(pos);
        entity.xo = entity.xOld = lastTickPos.x;
        entity.yo = entity.yOld = lastTickPos.y;
        entity.zo = entity.zOld = lastTickPos.z;
    }

    public static void updateBoundingBox(Entity entity) {
        entity.setPos(entity.position());
    }

    /**
     * Turns the entity's facing with the portal: its look mapped through the portal's rotation,
     * the yaw and pitch rebuilt from it.
     */
    public static void turnThroughPortal(Entity entity, velretix.imm_ptl.core.portal.Portal portal) {
        Vec3 look = portal.transformLocalVecNonScale(entity.getLookAngle());
        entity.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        entity.setXRot((float) Math.toDegrees(Math.atan2(-look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
    }

    /**
     * The eye minus the feet.
     */
    public static Vec3 getEyeOffset(Entity entity) {
        return entity.getEyePosition().subtract(entity.position());
    }

    /**
     * The square radius, in chunks, of what the player has loaded.
     */
    public static int getPlayerLoadDistance(ServerPlayer player) {
        return player.server.getPlayerList().getViewDistance();
    }

    public static ServerLevel getServerWorld(ResourceKey<Level> dimension) {
        return MiscHelper.getServer().getLevel(dimension);
    }

    /**
     * The lowest buildable y.
     */
    public static int getMinY(Level level) {
        return level.getMinBuildHeight();
    }
}
