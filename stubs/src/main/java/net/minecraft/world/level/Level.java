// Stand-in for Minecraft's Level: a world of one dimension.
package net.minecraft.world.level;

public abstract class Level {
    private final boolean isClientSide;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }
}
