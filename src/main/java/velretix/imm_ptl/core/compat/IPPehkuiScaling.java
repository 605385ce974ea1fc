/*
 * Routes portal scaling through Pehkui when it is installed and registered successfully, otherwise
 * through the vanilla scale attribute via ScaleUtils. init registers the Pehkui setup only when
 * that mod is loaded, so the Pehkui-facing class is never touched without it. It also hooks
 * server-side entity joins. There carryOver moves a leftover vanilla scale onto Pehkui, or
 * restores a player's mirrored Pehkui scale onto the vanilla attribute after Pehkui is gone. The
 * scale accessors return 1.0, a neutral multiplier, whenever Pehkui is inactive.
 */
package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;

import velretix.imm_ptl.core.ScaleUtils;

/**
 * Portal scaling through a Pehkui scale type when Pehkui is installed, otherwise through the
 * vanilla scale attribute. A scale is carried over between the two when an entity joins a level.
 */
public final class IPPehkuiScaling {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Persistent-data key under which a player's Pehkui portal scaling is mirrored, so that it can be
	 * restored onto the vanilla scale attribute once Pehkui is no longer installed.
	 */
	public static final String MIRROR_TAG = "ip_aeronautics:portal_scaling";
	
	/**
	 * Whether the Pehkui scale type was registered; set during {@link FMLCommonSetupEvent}.
	 */
	private static volatile boolean active = false;
	
	private IPPehkuiScaling() {}
	
	public static void init(IEventBus modEventBus) {
		if (ModList.get().isLoaded("pehkui")) {
			// enqueueWork defers registration to the setup's main-thread work queue.
			modEventBus.addListener(FMLCommonSetupEvent.class, event -> event.enqueueWork(IPPehkuiScaling::register));
		}
		
		NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
			// Only the server moves scales, so a carry-over never runs on a client.
			if (event.getLevel().isClientSide()) {
				return;
			}
			Entity entity = event.getEntity();
			if (entity instanceof LivingEntity living) {
				carryOver(living);
			}
		});
	}
	
	private static void register() {
		try {
			IPPehkuiScaleType.register();
			active = true;
			LOGGER.info("[IPPehkui] portal scaling goes through Pehkui: scale type {} multiplied into pehkui:base", IPPehkuiScaleType.ID);
		} catch (Throwable t) {
			// Catching Throwable also covers linkage errors from a mismatched Pehkui, leaving
			// active false so the attribute path is used.
			LOGGER.error("[IPPehkui] could not register a scale type with Pehkui; portal scaling stays on the vanilla scale attribute (size only)", t);
		}
	}
	
	/**
	 * Whether portal scaling goes through Pehkui.
	 */
	public static boolean active() {
		return active;
	}

	public static double portalScaling(Entity entity) {
		// Goes straight to the Pehkui type, without the active check that the accessors below use.
		return IPPehkuiScaleType.get(entity);
	}
	
	public static void setPortalScaling(Entity entity, double scale) {
		IPPehkuiScaleType.set(entity, scale);
	}
	
	public static double baseScale(Entity entity) {
		return active ? IPPehkuiScaleType.base(entity) : 1.0;
	}
	
	public static double thirdPersonScale(Entity entity) {
		return active ? IPPehkuiScaleType.thirdPerson(entity) : 1.0;
	}
	
	public static double blockReachScale(Entity entity) {
		return active ? IPPehkuiScaleType.blockReach(entity) : 1.0;
	}
	
	public static double motionScale(Entity entity) {
		return active ? IPPehkuiScaleType.motion(entity) : 1.0;
	}
	
	public static double movementScale(Entity entity) {
		return active ? IPPehkuiScaleType.movement(entity) : 1.0;
	}
	
	/**
	 * Mirrors a server-side player's portal scaling into {@link #MIRROR_TAG}; a scale of 1 removes it.
	 */
	static void mirror(Entity entity, double scale) {
		// Only server-side players are mirrored, which matches the only case carryOver restores.
		if (!(entity instanceof Player) || entity.level() == null || entity.level().isClientSide()) {
			return;
		}
		CompoundTag data = entity.getPersistentData();
		// A scale of exactly 1.0 removes the key, so an unscaled player carries no tag.
		if (scale == 1.0) {
			data.remove(MIRROR_TAG);
		} else {
			data.putDouble(MIRROR_TAG, scale);
		}
	}
	
	/**
	 * With Pehkui active, moves a scale from the vanilla attribute onto the Pehkui scale type;
	 * without it, restores a player's mirrored scale onto the vanilla attribute.
	 */
	private static void carryOver(LivingEntity entity) {
		if (active) {
			double vanilla = ScaleUtils.getAttributePortalScaling(entity);
			// Example: vanilla 2.0 and Pehkui 0.5 give an attribute of 1.0 and Pehkui 1.0, keeping
			// the overall scale while moving it to one place.
			if (vanilla != 1.0) {
				double before = IPPehkuiScaleType.get(entity);
				// The attribute is reset to 1.0 before Pehkui is set, so the scale is not applied
				// twice.
				ScaleUtils.setAttributePortalScaling(entity, 1.0);
				IPPehkuiScaleType.set(entity, before * vanilla);
				LOGGER.info("[IPPehkui] {}: portal scaling {} moved from the vanilla scale attribute to Pehkui ({})", entity.getName().getString(), vanilla, before * vanilla);
			}
			return;
		}
		if (!(entity instanceof Player)) {
			return;
		}
		CompoundTag data = entity.getPersistentData();
		if (!data.contains(MIRROR_TAG, Tag.TAG_DOUBLE)) {
			return;
		}
		double scale = data.getDouble(MIRROR_TAG);
		// The tag is removed before the checks below, so it is consumed even when it is not
		// applied and is never restored twice.
		data.remove(MIRROR_TAG);
		// An attribute already scaled is left alone instead of being overwritten by the stored
		// value.
		if (ScaleUtils.getAttributePortalScaling(entity) != 1.0) {
			return;
		}
		// Zero, negative and unit values are dropped; a stored 0.5 on an attribute at 1.0 becomes
		// 0.5.
		if (scale > 0 && scale != 1.0) {
			ScaleUtils.setAttributePortalScaling(entity, scale);
			LOGGER.info("[IPPehkui] {}: portal scaling {} restored on the vanilla scale attribute (Pehkui is no longer installed)", entity.getName().getString(), scale);
		}
	}
}
