// Stand-in for Sable's RapierPhysicsPipeline: a level's physics on its Rapier scene. init makes
// the scene, a physics tick steps it (with the bodies woken since the last); a missing native library is reported as Sable does, with a
// log line and a crash report.
package dev.ryanhcode.sable.physics.impl.rapier;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderBakery;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class RapierPhysicsPipeline implements PhysicsPipeline {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ServerLevel level;
    private final RapierVoxelColliderBakery colliderBakery;
    private long sceneHandle;
    /** The contraptions that have a collider in the scene. */
    private final Object2ObjectMap<KinematicContraption, Object> activeContraptions = new Object2ObjectOpenHashMap<>();

    /** The joints made in the scene. */
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
        this.colliderBakery = new RapierVoxelColliderBakery();
    }

    @Override
    public void init() {
        try {
            sceneHandle = Rapier3D.createScene(level);
        } catch (UnsatisfiedLinkError error) {
            LOGGER.error("Sable has failed to link with its Rapier physics library", error);
            throw new ReportedException(CrashReport.forThrowable(error, "Sable linking with Rapier"));
        }
    }

    /** Joins the bodies (null = the world) with a joint of the configuration's kind. */
    public <T extends PhysicsConstraintHandle> T addConstraint(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
                                                               PhysicsConstraintConfiguration<T> configuration) {
        T constraint = configuration.createHandle(bodyA, bodyB);
        constraints.removeIf(joint -> !joint.isValid());
        constraints.add(constraint);
        return constraint;
    }

    @Override
    public void prePhysicsTicks() {
    }

    @Override
    public void physicsTick(double timeStep) {
        woken.clear();
        Rapier3D.step(sceneHandle, timeStep);
    }

    @Override
    public void postPhysicsTicks() {
    }

    /** The bodies woken since the last step; the step wakes them in the scene. */
    private final List<PhysicsPipelineBody> woken = new ArrayList<>();

    @Override
    public void wakeUp(PhysicsPipelineBody body) {
        woken.add(body);
    }

    public List<PhysicsPipelineBody> woken() {
        return woken;
    }

    @Override
    public void add(KinematicContraption contraption) {
        if (contraption.sable$shouldCollide()) {
            activeContraptions.put(contraption, contraption);
        }
    }

    @Override
    public void remove(KinematicContraption contraption) {
        activeContraptions.remove(contraption);
    }
}
