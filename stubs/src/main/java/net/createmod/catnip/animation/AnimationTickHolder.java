// Stand-in for Catnip's AnimationTickHolder: the time animations are drawn at: the level's game time
// in ticks (no partial tick here).
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public final class AnimationTickHolder {
    private AnimationTickHolder() {
    }

    public static float getRenderTime(LevelAccessor level) {
        return level.getGameTime();
    }
}
