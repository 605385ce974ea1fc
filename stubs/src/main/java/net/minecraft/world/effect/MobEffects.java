// Stand-in for Minecraft's MobEffects: the vanilla status effects the project names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    private static final MobEffect SLOWNESS = new MobEffect("minecraft:slowness");
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = () -> SLOWNESS;

    private MobEffects() {
    }
}
