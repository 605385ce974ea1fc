// Stand-in for Minecraft's FireBlock: plain fire; it neither spreads nor burns out here.
package net.minecraft.world.level.block;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }
}
