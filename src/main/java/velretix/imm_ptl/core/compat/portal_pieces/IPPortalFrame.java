/*
 * Abstracts a grid placed somewhere in the world: it maps points and directions between grid-local
 * and world space, and tells which cells it owns. Implementations supply the mappings, the carrier
 * id and the rotation; the cell size defaults to one world unit.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

/**
 * The grid of a rigid carrier that portal pieces can stand on, and its
 * mapping to world space.
 */
public interface IPPortalFrame {
    Vec3 toWorld(Vec3 shipLocal);
    
    Vec3 toWorldDirection(Vec3 shipLocal);
    
    Vec3 toLocal(Vec3 world);
    
    /** No translation: a direction has none. */
    Vec3 toLocalDirection(Vec3 world);
    
    /** Whether the cell belongs to this frame. */
    boolean holds(Level level, BlockPos pos);
    
    /** The rigid carrier under this frame. */
    UUID ship();
    
    /**
     * The rotation that carries this frame's axes onto world axes.
     */
    Quaternionf rotation();
    
    /**
     * The world length of one side of a grid cell.
     */
    default double scale() {
        return 1;
    }
    
    /**
     * Where this frame is posed: takes a grid-local position to world.
     */
    default Matrix4d matrix() {
        // Composes translation, rotation and scale in that order, so a local point is scaled
        // first, then rotated, then moved to the world image of local zero.
        Vec3 o = toWorld(Vec3.ZERO);
        return new Matrix4d()
            .translation(o.x, o.y, o.z)
            .rotate(new Quaterniond(rotation()))
            .scale(scale());
    }
}
