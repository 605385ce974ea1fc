// Stand-in for Minecraft's BlockDestructionProgress: one breaker's crack stage (0-9) on a block,
// ordered by stage and then by breaker (its block is the key it is kept under).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class BlockDestructionProgress implements Comparable<BlockDestructionProgress> {
    private final int id;
    private int progress;

    public BlockDestructionProgress(int id, BlockPos pos) {
        this.id = id;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int compareTo(BlockDestructionProgress other) {
        return progress != other.progress ? Integer.compare(progress, other.progress) : Integer.compare(id, other.id);
    }
}
