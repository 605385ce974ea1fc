// Stand-in for Simulated's ClientHandleHandler: the local player's grab of a ship's handle. Each
// client tick while the player uses (the caller's part), a held handle is ticked and let go once it
// is out of the player's reach; otherwise the player's reach is swept for a handle, which is held.
package dev.simulated_team.simulated.content.blocks.handle;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.index.SimTags;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class ClientHandleHandler extends BlockHoldInteraction {
    /** How far the grab center was from the player's eye when the hold started. */
    private double grabDistance;

    public void clientTick(Level level, LocalPlayer player) {
        if (getInteractionPos() != null) {
            if (activeTick(level, player)) {
                stop();
            }
            return;
        }
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1).scale(player.blockInteractionRange())),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK && level.getBlockState(hit.getBlockPos()).is(SimTags.Blocks.HANDLES)) {
            startHold(level, player, hit.getBlockPos());
        }
    }

    @Override
    public void startHold(Level level, Player player, BlockPos pos) {
        Vector3d center = Sable.HELPER.projectOutOfSubLevel(player.level(), centerOf(pos));
        grabDistance = player.getEyePosition().distanceTo(new Vec3(center.x, center.y, center.z));
        super.startHold(level, player, pos);
    }

    /** True when the hold ends: its grab center is past the player's reach. */
    public boolean activeTick(Level level, LocalPlayer player) {
        Vector3d center = Sable.HELPER.projectOutOfSubLevel(level, centerOf(getInteractionPos()));
        return player.getEyePosition().distanceTo(new Vec3(center.x, center.y, center.z)) > Math.max(grabDistance, player.blockInteractionRange());
    }

    public void stop() {
        interactionPos = null;
    }

    private static Vector3d centerOf(BlockPos pos) {
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }
}
