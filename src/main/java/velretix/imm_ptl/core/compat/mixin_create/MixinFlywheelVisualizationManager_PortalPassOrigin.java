/*
 * Wraps every call to Engine.updateRenderOrigin inside Flywheel's LateInit. Outside portal
 * rendering the call passes straight through. Inside a portal pass, the camera's distance from the
 * current origin decides whether the original runs or false is returned. Held passes far from the
 * camera are counted and logged with a rate limit.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.backend.Engine;

import net.minecraft.client.Camera;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

// During a portal pass, Flywheel's render origin is kept instead of being moved to the
// pass camera, as long as the camera is within IP_FAR blocks of it.
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl$LateInit", remap = false)
public class MixinFlywheelVisualizationManager_PortalPassOrigin {
    @Unique
    private static final Logger IP_LOGGER = LogUtils.getLogger();
    /**
     * Squared distance threshold compared against the camera offset; beyond it the origin is moved
     * as usual.
     */
    @Unique
    private static final double IP_FAR = 8192.0;
    /**
     * Wall-clock milliseconds of the last log line; starting at 0 means the first qualifying hold
     * is always logged.
     */
    @Unique
    private static long ip_lastLog;
    /**
     * Holds more than 256 blocks away, counted since the last log line.
     */
    @Unique
    private static int ip_heldSinceLog;
    
    /**
     * Targets every method of LateInit, and require/expect 0 let loading proceed when no call
     * matches.
     */
    @WrapOperation(
        method = "*",
        require = 0, expect = 0,
        at = @At(
            value = "INVOKE",
            target = "Ldev/engine_room/flywheel/api/backend/Engine;updateRenderOrigin(Lnet/minecraft/client/Camera;)Z"
        )
    )
    private boolean ip_holdOriginInPortalPass(Engine engine, Camera camera, Operation<Boolean> original) {
        if (PortalRendering.isRendering()) {
            Vec3i origin = engine.renderOrigin();
            Vec3 pos = camera.getPosition();
            double dx = pos.x - origin.getX(), dy = pos.y - origin.getY(), dz = pos.z - origin.getZ();
            // Squares are compared to avoid a square root; a camera offset of (3000, 0, 4000) is
            // 5000 blocks, under 8192, so the origin is held.
            if (dx * dx + dy * dy + dz * dz <= IP_FAR * IP_FAR) {
                ip_noteHeld(origin, pos);
                return false; // keep the render origin -- its visuals are not rebuilt
            }
        }
        return original.call(engine, camera);
    }
    
    // Logs held origins more than 256 blocks from the camera, at most once every 10 seconds.
    @Unique
    private static void ip_noteHeld(Vec3i origin, Vec3 pos) {
        // Only the distance is computed here; holds within 256 blocks return before they are
        // counted.
        double r = Math.sqrt(pos.distanceToSqr(origin.getX(), origin.getY(), origin.getZ()));
        if (r <= 256) return;
        ip_heldSinceLog++;
        long now = System.currentTimeMillis();
        if (now - ip_lastLog < 10_000) return;
        ip_lastLog = now;
        IP_LOGGER.info(
            "[IPFlywheelOrigin] kept Flywheel's render origin {} for a portal pass whose camera is {} blocks away (portal layer {}; {} such passes since the last line): its visuals are not rebuilt",
            origin.toShortString(), String.format("%.0f", r), PortalRendering.getPortalLayer(), ip_heldSinceLog
        );
        // The counter restarts only after a line is written, so suppressed holds are reported in
        // the next line.
        ip_heldSinceLog = 0;
    }
}
