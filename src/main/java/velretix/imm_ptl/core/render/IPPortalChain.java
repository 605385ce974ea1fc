/*
 * Reads the stack of portal layers from PortalRendering and maps points, directions and clipping
 * planes through a slice of it, from a given layer to the innermost. from, nearPlane and
 * outerPlane slice the live layer list. The mapping helpers walk a chain in order, while
 * unmapPoint walks it backwards with the inverse transforms.
 */
package velretix.imm_ptl.core.render;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
	Helpers for walking the chain of portal layers the current render pass is nested in.
*/
public final class IPPortalChain {
	private IPPortalChain() {
	}
	
	/**
		The portal layers from layer j to the innermost one.
	*/
	public static List<Portal> from(int j) {
		List<Portal> layers = PortalRendering.getPortalLayersView();
		// subList returns a view backed by the layer list, not a copy.
		return layers.subList(j, layers.size());
	}
	
	/**
		The portal at layer j.
	*/
	public static Portal portalOf(int j) {
		return PortalRendering.getPortalLayersView().get(j);
	}
	
	/**
		Maps a point through each portal of the chain in order.
	*/
	public static Vec3 mapPoint(List<Portal> chain, Vec3 point) {
		for (Portal portal : chain) {
			point = portal.transformPoint(point);
		}
		return point;
	}
	
	// Maps a direction through each portal of the chain in order.
	public static Vec3 mapVector(List<Portal> chain, Vec3 vector) {
		for (Portal portal : chain) {
			vector = portal.transformLocalVec(vector);
		}
		return vector;
	}
	
	// The inverse of mapPoint.
	public static Vec3 unmapPoint(List<Portal> chain, Vec3 point) {
		// The last portal is undone first, reversing the order that mapPoint applies.
		for (int i = chain.size() - 1; i >= 0; i--) {
			point = chain.get(i).inverseTransformPoint(point);
		}
		return point;
	}
	
	// Maps a plane's position and normal through the chain.
	private static Plane mapPlane(List<Portal> chain, Plane plane) {
		Vec3 pos = plane.pos();
		Vec3 normal = plane.normal();
		for (Portal portal : chain) {
			pos = portal.transformPoint(pos);
			// The position takes the full point transform, while the normal takes the non-scaling
			// vector transform.
			normal = portal.transformLocalVecNonScale(normal);
		}
		return new Plane(pos, normal);
	}
	
	public static boolean hasMirror(List<Portal> chain) {
		for (Portal portal : chain) {
			if (portal instanceof Mirror) {
				return true;
			}
		}
		return false;
	}
	
	// The inner clipping plane of layer j, flipped and mapped through the deeper layers.
	// Null if that portal has no inner clipping.
	@Nullable
	public static Plane nearPlane(int j) {
		List<Portal> layers = PortalRendering.getPortalLayersView();
		Plane inner = layers.get(j).getInnerClipping();
		if (inner == null) {
			return null;
		}
		// Flip the normal
		return mapPlane(
			layers.subList(j + 1, layers.size()),
			new Plane(inner.pos(), inner.normal().scale(-1))
		);
	}
	
	// The inner clipping plane of the previous layer, mapped through layers j onwards.
	// Null at the top level.
	@Nullable
	public static Plane outerPlane(int j) {
		// Null marks the top level, while NO_PLANE below marks a previous portal with no inner
		// clipping, so callers can tell the two cases apart.
		if (j == 0) {
			return null;
		}
		List<Portal> layers = PortalRendering.getPortalLayersView();
		Plane inner = layers.get(j - 1).getInnerClipping();
		// The previous portal has no inner clipping.
		if (inner == null) {
			return NO_PLANE;
		}
		// Unlike nearPlane, this maps through layer j itself as well as the deeper layers.
		return mapPlane(
			layers.subList(j, layers.size()),
			inner
		);
	}
	
	// Placeholder for a layer whose portal has no inner clipping.
	public static final Plane NO_PLANE = new Plane(Vec3.ZERO, Vec3.ZERO);
}
