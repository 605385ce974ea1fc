/*
 * Exposes the private level field of Sodium's LevelSlice as ip_getLevel, so other code can read
 * which ClientLevel a slice reads from.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelSlice.class, remap = false)
public interface IESodiumLevelSlice {
    @Accessor("level")
    ClientLevel ip_getLevel();
}
