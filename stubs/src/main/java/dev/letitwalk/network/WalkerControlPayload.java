// Stand-in for Let It Walk's WalkerControlPayload: a pilot's control packet naming the walker's
// core block. block finds the core the pilot is within reach of; drive turns it to the pilot's yaw.
package dev.letitwalk.network;

import dev.letitwalk.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record WalkerControlPayload(BlockPos controls) {
    private static final double REACH = 8;

    @Nullable
    public static WalkerCoreBlockEntity block(WalkerControlPayload msg, ServerPlayer player) {
        Level level = player.level();
        BlockPos pos = msg.controls;
        if (Sable.HELPER.distanceSquaredWithSubLevels(level, player.position(), Vec3.atCenterOf(pos)) > REACH * REACH) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof WalkerCoreBlockEntity core ? core : null;
    }

    public static void drive(WalkerControlPayload msg, ServerPlayer player) {
        WalkerCoreBlockEntity core = block(msg, player);
        if (core != null) {
            core.heading = player.getYRot();
        }
    }
}
