// Stand-in for Let It Walk's PilotStatusPayload: what the pilot's screen shows of the walker it
// steers, its core block and heading.
package dev.letitwalk.network;

import net.minecraft.core.BlockPos;

public record PilotStatusPayload(BlockPos controls, float heading) {
}
