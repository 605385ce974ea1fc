/*
 * Maps a point or direction from a Sable sub-level's local space to where that sub-level is drawn
 * on the client, using its render pose. Without Sable, or when the entity is not on a client
 * sub-level, values pass through unchanged. The Sable-typed code sits in the nested Ships class
 * and is reached only after noShips() confirms Sable is present, so those types are loaded only
 * then.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;

/**
 * Maps points and directions by the render pose of the sub-level an entity is on.
 */
final class IPCreateTrainShipsClient {
    
    private IPCreateTrainShipsClient() {}
    
    private static boolean noShips() {
        return !IPPortalFaces.SABLE;
    }
    
    static Vec3 renderPoint(Entity entity, Vec3 local) {
        if (noShips()) {
            return local;
        }
        return Ships.renderPoint(entity, local);
    }
    
    static Vec3 renderDirection(Entity entity, Vec3 local) {
        if (noShips()) {
            return local;
        }
        return Ships.renderDirection(entity, local);
    }
    
    private static final class Ships {
        private static Pose3dc pose(Entity entity) {
            SubLevel ship = Sable.HELPER.getContaining(entity);
            // A sub-level that is not a ClientSubLevel has no render pose here, so null means no
            // mapping is applied.
            return ship instanceof ClientSubLevel client ? client.renderPose() : null;
        }
        
        static Vec3 renderPoint(Entity entity, Vec3 local) {
            var pose = pose(entity);
            return pose == null ? local : pose.transformPosition(local);
        }
        
        static Vec3 renderDirection(Entity entity, Vec3 local) {
            var pose = pose(entity);
            // Directions use transformNormal and are then normalized, so they come out unit length
            // whatever the pose's scale.
            return pose == null ? local : pose.transformNormal(local).normalize();
        }
    }
}
