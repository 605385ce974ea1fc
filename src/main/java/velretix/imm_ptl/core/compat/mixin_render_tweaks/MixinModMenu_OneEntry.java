/*
 * Replaces the sorted mod list that Mod Menu reads in its constructor with a filtered copy, so no
 * mod whose id is in IPRevampedClientEntry.IP_ALIAS_IDS gets an entry.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.List;

import net.neoforged.fml.ModContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.platform_specific.IPRevampedClientEntry;

// hides the alias mod ids from the mod list that Mod Menu builds
@Mixin(targets = "com.terraformersmc.mod_menu.ModMenu", remap = false)
public class MixinModMenu_OneEntry {
	@ModifyExpressionValue(
		method = "<init>",
		at = @At(
			value = "INVOKE",
			target = "Lnet/neoforged/fml/ModList;getSortedMods()Ljava/util/List;"
		)
	)
	private List<ModContainer> ip_hideAliasIds(List<ModContainer> mods) {
		// Filtering builds a new list through Stream.toList, which is unmodifiable, and the list
		// returned by ModList is not modified.
		return mods.stream()
			.filter(mod -> !IPRevampedClientEntry.IP_ALIAS_IDS.contains(mod.getModId()))
			.toList();
	}
}
