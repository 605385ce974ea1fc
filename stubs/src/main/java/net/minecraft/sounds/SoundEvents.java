// Stand-in for Minecraft's SoundEvents: the sounds the project plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent GLASS_BREAK = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.glass.break"));

    private SoundEvents() {
    }
}
