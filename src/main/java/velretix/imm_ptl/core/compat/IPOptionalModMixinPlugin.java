/*
 * Decides per mixin whether the compat mixins are applied, and hands every applied mixin to
 * IPMixinReport. shouldApplyMixin runs four checks in a fixed order. It refuses the rapier-backend
 * patches when that backend's version is unsupported, and the Iris-dependent Voxy mixins without
 * the "iris" mod. It refuses compat mixin packages whose mod is absent, and mixins into another
 * mod's package when that mod is absent. Every other mixin is applied. Mod presence is looked up
 * by mod id in the loading mod list, since this runs while mods are still being loaded. Of the
 * other hooks, only postApply does work.
 */
package velretix.imm_ptl.core.compat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

import velretix.imm_ptl.core.compat.sable_physics.IPSableBackendVersion;

public class IPOptionalModMixinPlugin implements IMixinConfigPlugin {
	
	@Override
	public void onLoad(String mixinPackage) {
	
	}
	
	@Override
	public String getRefMapperConfig() {
		return null;
	}
	
	/**
	 * Target package prefix to mod id. A mixin whose target starts with a prefix is applied
	 * exactly when that mod id is loaded; no prefix here contains another, so the unordered
	 * Map.ofEntries still gives one answer.
	 */
	private static final Map<String, String> MOD_BY_PACKAGE = Map.ofEntries(
		Map.entry(
			"com.seibel.distanthorizons.",
			"distanthorizons" // mod id
		),
		Map.entry(
			"me.cortex.voxy.",
			"voxy"
		),
		Map.entry(
			"net.diebuddies.",
			"physicsmod"
		),
		Map.entry(
			"com.anton.shieldgenerators.",
			"shield_generators"
		),
		Map.entry(
			"net.irisshaders.",
			"iris"
		),
		Map.entry(
			"net.caffeinemc.mods.sodium.",
			"sodium"
		),
		Map.entry(
			"team.lodestar.lodestone.",
			"lodestone"
		),
		Map.entry(
			"com.cmdpro.databank.",
			"databank"
		),
		Map.entry(
			"dev.ryanhcode.sable.",
			"sable"
		),
		Map.entry(
			"dev.simulated_team.simulated.",
			"simulated"
		),
		Map.entry(
			"dev.eriksonn.aeronautics.",
			"aeronautics"
		),
		Map.entry(
			"dev.ryanhcode.offroad.",
			"offroad"
		),
		Map.entry(
			"toni.sodiumdynamiclights.",
			"sodiumdynamiclights"
		),
		Map.entry(
			"top.leonx.dynlight.",
			"createdynlight"
		),
		Map.entry(
			"net.createteleporters.",
			"createteleporters"
		),
		Map.entry(
			"com.playsi.aero_cam_sync.",
			"aero_cam_sync"
		),
		Map.entry(
			"com.euphoriapatches.euphoria_patcher.",
			"euphoria_patcher"
		),
		Map.entry(
			"com.enzonic.aeronauticswinds.",
			"aeronauticswinds"
		),
		Map.entry(
			"net.karto.mc2.mc2_interactivefoliage.",
			"mc2_interactivefoliage"
		),
		Map.entry(
			"com.github.razorplay01.sway.",
			"sway"
		),
		Map.entry(
			"com.terraformersmc.mod_menu.",
			"mod_menu"
		),
		Map.entry(
			"dev.djefrey.colorwheel.",
			"colorwheel"
		),
		Map.entry(
			"com.misterblusky9.pym.",
			"pym"
		),
		Map.entry(
			"com.misterblusky9.pocket.",
			"pocket"
		),
		Map.entry(
			"punchymoves.",
			"punchy_moves"
		),
		Map.entry(
			"dev.letitwalk.",
			"let_it_walk"
		),
		Map.entry(
			"net.mehvahdjukaar.vista.",
			"vista"
		),
		Map.entry(
			"com.sonicether.soundphysics.",
			"sound_physics_remastered"
		),
		Map.entry(
			"de.dafuqs.spectrum.",
			"spectrum"
		)
	);
	
	/**
	 * Compat mixin packages whose mixins are applied only when their mod is loaded.
	 */
	private static final Map<String, String> MOD_BY_MIXIN_PACKAGE = Map.of(
		"velretix.imm_ptl.core.compat.mixin_sable.",
		"sable",
		
		"velretix.imm_ptl.core.compat.mixin_create.",
		"create",
		
		"velretix.imm_ptl.core.compat.mixin_voxy.",
		"voxy"
	);
	
	/**
	 * Voxy compat mixins that are applied only when Iris is loaded as well.
	 */
	private static final Set<String> VOXY_MIXINS_NEEDING_IRIS = Set.of(
		"velretix.imm_ptl.core.compat.mixin_voxy.MixinVoxyRenderPipelineFactory_OwnDimension"
	);
	
	private static final String SABLE_RAPIER_PACKAGE = "dev.ryanhcode.sable.physics.impl.rapier.";
	/**
	 * Static flag so the unsupported-version warning is logged once, although shouldApplyMixin
	 * runs for every rapier mixin.
	 */
	private static boolean warnedSableVersion = false;
	
	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Sable's rapier backend is patched only when its version is supported
		if (targetClassName.startsWith(SABLE_RAPIER_PACKAGE)
			&& isLoaded("sable")
			&& !IPSableBackendVersion.isSupported()
		) {
			if (!warnedSableVersion) {
				warnedSableVersion = true;
				LoggerFactory.getLogger("IPPhysics").warn(
					"[IPPhysics] using Sable's stock physics, ships cannot straddle portals: {}",
					IPSableBackendVersion.unsupportedReason()
				);
			}
			return false;
		}
		// An extra condition on top of the package rule: such a mixin needs both its package's mod
		// and "iris".
		if (VOXY_MIXINS_NEEDING_IRIS.contains(mixinClassName)) {
			if (!isLoaded("iris")) {
				return false;
			}
		}
		// Every matching mixin package must have its mod loaded; a missing one refuses the mixin
		// before the target package is looked at.
		for (var entry : MOD_BY_MIXIN_PACKAGE.entrySet()) {
			if (mixinClassName.startsWith(entry.getKey())) {
				if (!isLoaded(entry.getValue())) {
					return false;
				}
			}
		}
		// a mixin into another mod's package is applied only when that mod is loaded
		for (var entry : MOD_BY_PACKAGE.entrySet()) {
			// Returns on the first matching target prefix, so the result is just whether that mod
			// is loaded.
			if (targetClassName.startsWith(entry.getKey())) {
				return isLoaded(entry.getValue());
			}
		}
		return true;
	}

	private static boolean isLoaded(String modId) {
		// A non-null mod file for the id means the mod is present; an unknown id gives false.
		return LoadingModList.get().getModFileById(modId) != null;
	}
	
	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	
	}
	
	@Override
	public List<String> getMixins() {
		return null;
	}
	
	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	
	}
	
	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		// Passes every applied mixin, whether a compat mixin or not, to the report; the report
		// keeps only mixins with tracked injector handlers.
		IPMixinReport.applied(targetClassName, targetClass, mixinClassName, mixinInfo);
	}
	
}
