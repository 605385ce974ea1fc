/*
 * Registers a Pehkui scale type and modifier for portal scaling and wraps the Pehkui reads and
 * writes used elsewhere. register() must run before any other method, because get and set
 * dereference the static type it assigns. The type's scale-changed event feeds
 * IPPehkuiScaling.mirror, and the modifier is added to pehkui:base so that every base scale is
 * multiplied by this type.
 */
package velretix.imm_ptl.core.compat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleModifier;
import virtuoel.pehkui.api.ScaleModifiers;
import virtuoel.pehkui.api.ScaleRegistries;
import virtuoel.pehkui.api.ScaleType;
import virtuoel.pehkui.api.ScaleTypes;
import virtuoel.pehkui.api.TypedScaleModifier;
import virtuoel.pehkui.util.ScaleUtils;

/**
 * Holds every reference to Pehkui types, so that {@link IPPehkuiScaling} can be loaded without
 * Pehkui installed.
 */
final class IPPehkuiScaleType {
	
	static final ResourceLocation ID =
		ResourceLocation.fromNamespaceAndPath("iportal", "scaling");
	
	/**
	 * Null until register() completes; the modifier's supplier reads it lazily, so it is assigned
	 * before the modifier is attached to BASE.
	 */
	private static ScaleType type;
	
	private IPPehkuiScaleType() {}
	
	/**
	 * Registers the portal scaling modifier and scale type, and multiplies the modifier into
	 * {@code pehkui:base}.
	 */
	static void register() {
		// Registered before the type exists; TypedScaleModifier receives a supplier rather than
		// the type, which breaks the circular need between modifier and type.
		ScaleModifier modifier = ScaleRegistries.register(
			ScaleRegistries.SCALE_MODIFIERS, ID, new TypedScaleModifier(() -> type)
		);
		
		ScaleType.Builder builder = ScaleType.Builder.create()
			.affectsDimensions()
			.defaultPersistence(false)
			.addDependentModifier(modifier);
		for (ScaleModifier dependent : new ScaleModifier[]{
			ScaleModifiers.BASE_MULTIPLIER,
			ScaleModifiers.BASE_DIVISOR,
			ScaleModifiers.WIDTH_MULTIPLIER,
			ScaleModifiers.HEIGHT_MULTIPLIER,
			ScaleModifiers.MOTION_MULTIPLIER,
			ScaleModifiers.MOTION_DIVISOR,
			ScaleModifiers.REACH_MULTIPLIER
		}) {
			// The listed Pehkui modifiers are added as dependent modifiers of the new type,
			// alongside its own modifier.
			builder.addDependentModifier(dependent);
		}
		
		ScaleType built = ScaleRegistries.register(
			ScaleRegistries.SCALE_TYPES, ID, builder.build()
		);
		// Every scale change is mirrored into the entity's persistent data, which is how a
		// player's scale survives removal of Pehkui.
		built.getScaleChangedEvent().add(data ->
			IPPehkuiScaling.mirror(data.getEntity(), data.getBaseScale())
		);
		type = built;
		
		// Done last, after type is set, so that BASE never asks the supplier while it still
		// returns null.
		ScaleTypes.BASE.getDefaultBaseValueModifiers().add(modifier);
	}
	
	static double get(Entity entity) {
		// Reads the target scale, so a value written by set is visible immediately.
		return type.getScaleData(entity).getTargetScale();
	}
	
	static void set(Entity entity, double scale) {
		ScaleData data = type.getScaleData(entity);
		// Sets both the current and the target scale, so the two agree at once; the double is
		// narrowed to float.
		data.setScale((float) scale);
		data.setTargetScale((float) scale);
	}
	
	static double base(Entity entity) {
		return ScaleTypes.BASE.getScaleData(entity).getScale();
	}
	
	static double thirdPerson(Entity entity) {
		return ScaleTypes.THIRD_PERSON.getScaleData(entity).getScale();
	}
	
	static double blockReach(Entity entity) {
		return ScaleTypes.BLOCK_REACH.getScaleData(entity).getScale();
	}
	
	static double motion(Entity entity) {
		return ScaleTypes.MOTION.getScaleData(entity).getScale();
	}
	
	// the motion scale as Pehkui's own helper computes it
	static double movement(Entity entity) {
		// Unlike motion(), which reads only the MOTION type, this asks Pehkui's helper for the
		// combined motion scale.
		return ScaleUtils.getMotionScale(entity);
	}
}
