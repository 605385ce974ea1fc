// Stand-in for Minecraft's LevelLightEngine: a level's light; the stand-in lights nothing.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
