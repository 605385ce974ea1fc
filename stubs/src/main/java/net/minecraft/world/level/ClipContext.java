// Stand-in for Minecraft's ClipContext: a ray from one point to another for block picking. Sable's
// mixin gives it the sub-level filter (ClipContextExtension); the stand-in keeps the filter.
package net.minecraft.world.level;

import java.util.function.Predicate;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public class ClipContext implements ClipContextExtension {
    private final Vec3 from;
    private final Vec3 to;
    @Nullable
    private Predicate<SubLevel> subLevelIgnoring;

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
    }

    /** A ray whose shapes are judged for the given context (the stand-in's blocks are full cubes either way). */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Whether the ray passes through the ship. */
    boolean ignores(SubLevel ship) {
        return subLevelIgnoring != null && subLevelIgnoring.test(ship);
    }

    @Override
    public void sable$setIgnoredSubLevel(SubLevel ignored) {
        subLevelIgnoring = ship -> ship == ignored;
    }

    @Override
    public void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring) {
        subLevelIgnoring = ignoring;
    }
}
