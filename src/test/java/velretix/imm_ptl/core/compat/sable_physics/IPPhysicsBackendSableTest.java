/*
 * Checks, with Sable loaded, that the physics backend reports itself active with no fallback
 * reason and that the nether has a Rapier scene. It then checks that ticking only the overworld
 * container also runs the nether's physics system, and that a joint made in the pipeline is
 * recorded in the joint tracker. The first test shows the stepping by slipping a counting wake-up
 * object into the nether's physics queue through a mixin accessor. The second registers a
 * constraint between two ships and reads the partner set back.
 */
package velretix.imm_ptl.core.compat.sable_physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import garleto.rapier.RapierExt;

import java.util.Set;


import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.TestShips;
import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelPhysicsSystemAccessor;
import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;

/**
 * The game started with Sable 2.0.6 loaded (a JVM of its own, see mod/pom.xml): the first Rapier
 * use loads the ipa_rapier library in place of Sable's, the fused step then steps every
 * dimension's physics on the first container tick, and the joints made in our pipeline are tracked.
 */
@Tag("sable")
class IPPhysicsBackendSableTest {
    @Test
    void withASupportedSableOurLibraryIsLoadedAndOneContainerTickStepsEveryDimension() {
        MinecraftServer server = TestGame.get().server();
        ServerSubLevelContainer overworld = TestShips.container(server.overworld());
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Called only for its effect on the nether; the returned container is not needed here.
        TestShips.container(nether);

        assertTrue(IPPhysicsBackend.isOwnBackendActive());
        assertNull(IPPhysicsBackend.getFallbackReason());
        // A handle of 0 fails this check, so the nether must already have a scene before any tick
        // runs.
        assertNotEquals(0L, RapierExt.sceneHandle(nether));

        // A one-element array lets the lambda count its calls, since a captured local must be
        // effectively final.
        int[] woken = {0};
        ArbitraryPhysicsObject waiting = () -> woken[0]++;
        ((IPSubLevelPhysicsSystemAccessor) SubLevelPhysicsSystem.require(nether)).ip_getQueuedWakeUps().add(waiting);
        // Only the overworld container ticks here. A count of exactly 1 shows the nether's queued
        // wake-up ran once inside that single tick.
        overworld.tick();
        assertEquals(1, woken[0], "the nether's physics ran in the overworld container's tick");
    }

    @Test
    void aJointBetweenTwoShipsMadeInOurPipelineIsTracked() {
        ServerLevel overworld = TestGame.get().server().overworld();
        ServerSubLevel a = TestShips.ship(overworld, 100_110, new Vec3(0, 90, 0));
        ServerSubLevel b = TestShips.ship(overworld, 100_120, new Vec3(0, 90, 10));
        RapierPhysicsPipeline pipeline = (RapierPhysicsPipeline) SubLevelPhysicsSystem.require(overworld).getPipeline();

        // The constraint factory returns an object that always answers true. What matters is that
        // registering a joint between a and b records b's unique id as a's only partner.
        pipeline.addConstraint(a, b, (bodyA, bodyB) -> () -> true);
        assertEquals(Set.of(b.getUniqueId()), IPShipJoints.partners(a));
    }
}
