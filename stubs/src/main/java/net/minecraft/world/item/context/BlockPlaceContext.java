// Stand-in for Minecraft's BlockPlaceContext: where a block is being placed, by whom, against which
// face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext {
    private final Level level;
    @Nullable
    private final Player player;
    private final BlockPos clickedPos;
    private final Direction clickedFace;

    public BlockPlaceContext(Level level, @Nullable Player player, BlockPos clickedPos, Direction clickedFace) {
        this.level = level;
        this.player = player;
        this.clickedPos = clickedPos;
        this.clickedFace = clickedFace;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    /**
     * Returned as given here; Minecraft's moves it across the face unless the clicked block is
     * replaceable.
     */
    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public Direction getClickedFace() {
        return clickedFace;
    }
}
