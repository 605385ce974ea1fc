/*
 * Holds a frozen camera (position, view and projection matrices) and makes culling use it in place
 * of the live camera. onCapture records it, onPlayerCrossed extends the chain of portals between
 * it and the player, and onFrameStart decides each frame whether it applies and writes it into the
 * renderer's frustum fields. beginPass and endPass bracket each portal pass as a stack: they write
 * the captured view carried through the portal layers, then restore the saved fields. currentView
 * picks the view of the deepest open pass and feeds the public queries and the occlusion record,
 * which is filled only on the frame the capture was taken.
 */
package velretix.imm_ptl.core.render;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.mixin.client.render.IPLevelRendererFrustumAccessor;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
	Freeze the view that culling works from.
	
	While a capture is held, the main render and the portal passes cull from the
	captured camera, carried through the portals between it and the player.
*/
public final class IPFrustumCapture {
	private static final Logger LOGGER = LogUtils.getLogger();
	// Distance the far corners of the frustum outline are pushed out to.
	private static final float OUTLINE_FAR = 1024f * 1024f;
	
	/**
	 * Corners of the clip cube. Indices 0 to 3 are the near face (z = -1) and 4 to 7 the far face
	 * (z = 1) in the same winding, so corners i and i + 4 lie on one frustum edge; writeFields
	 * relies on that pairing.
	 */
	private static final Vector4f[] NDC_CORNERS = {
		new Vector4f(-1, -1, -1, 1), new Vector4f(1, -1, -1, 1),
		new Vector4f(1, 1, -1, 1), new Vector4f(-1, 1, -1, 1),
		new Vector4f(-1, -1, 1, 1), new Vector4f(1, -1, 1, 1),
		new Vector4f(1, 1, 1, 1), new Vector4f(-1, 1, 1, 1)
	};
	
	private IPFrustumCapture() {
	}
	
	/**
	 * Everything taken at one moment: dimension, pos and the matrices stay fixed, while crossed
	 * and occlusion grow for as long as the capture is held.
	 */
	private static final class Capture {
		final ResourceKey<Level> dimension;
		final Vec3 pos;
		final Matrix4f view;
		final Matrix4f projection;
		// Portals crossed between here and the player, in order
		final ArrayList<Portal> crossed = new ArrayList<>();
		/**
		 * Frame index at construction, which lets occlusionDecision and isHeldHidden tell the
		 * capture frame from later frames.
		 */
		final int frame = RenderStates.frameIndex;
		// Occlusion verdicts taken on the capture frame, keyed by the portal's path.
		// Looking them up by the same key keeps the answer independent of visit order.
		final HashMap<List<UUID>, Boolean> occlusion = new HashMap<>();
		
		Capture(ResourceKey<Level> dimension, Vec3 pos, Matrix4f view, Matrix4f projection) {
			this.dimension = dimension;
			this.pos = pos;
			this.view = view;
			this.projection = projection;
		}
		
		// The dimension the player is in now, after the crossed portals.
		ResourceKey<Level> playerDimension() {
			// For example, after crossing one portal into another dimension and not back, this
			// returns that portal's destination rather than the capture's own dimension.
			return crossed.isEmpty() ? dimension : crossed.get(crossed.size() - 1).getDestDim();
		}
	}
	
	// A culling camera, the last portal on its path, and the path as portal ids.
	private record View(Vec3 pos, Matrix4f view, @Nullable Portal rim, List<UUID> path) {
	}
	
	/**
	 * Pushed once per beginPass. oldPos is null only for an entry that saved nothing, and endPass
	 * checks exactly that.
	 */
	private record Pass(
		// A null view with null saved fields means nothing was changed for this pass.
		@Nullable View view, LevelRenderer renderer, @Nullable Frustum oldFrustum, @Nullable Vector3d oldPos, @Nullable Vector4f[] oldPoints
	) {
	}
	
	/**
	 * Survives across frames until onKill; onFrameStart recomputes the derived state from it each
	 * frame.
	 */
	private static @Nullable Capture capture;
	// Whether the capture applies to the current frame
	private static boolean active;
	// The captured view as seen from the main render.
	private static @Nullable View outerView;
	
	// The renderer whose fields the outer view currently occupies
	private static @Nullable LevelRenderer fieldsOwner;
	
	// One entry per open portal pass.
	private static final ArrayList<Pass> passes = new ArrayList<>();
	
	public static void onCapture(LevelRenderer renderer, Matrix4f view, Matrix4f projection, double x, double y, double z) {
		ClientLevel level = Minecraft.getInstance().level;
		// No capture is taken during a nested world render, such as a portal pass, or when no
		// level is loaded.
		if (WorldRenderInfo.isRendering() || level == null) {
			return;
		}
		// Only one renderer holds the outer view at a time, so the captured frustum is cleared
		// from a previous owner before this one takes over.
		if (fieldsOwner != null && fieldsOwner != renderer) {
			((IPLevelRendererFrustumAccessor) fieldsOwner).ip_setCapturedFrustum(null);
		}
		// The matrices are copied, so later changes to the caller's matrices cannot move the
		// capture.
		capture = new Capture(level.dimension(), new Vec3(x, y, z), new Matrix4f(view), new Matrix4f(projection));
		active = true;
		// This starts as the raw camera with an empty path; onFrameStart replaces it with the
		// camera carried through any crossed portals.
		outerView = new View(capture.pos, capture.view, null, List.of());
		fieldsOwner = renderer;
		
		LOGGER.info(
			"[IPFrustumCapture] frustum captured in {} at {} {} {}; portals and portal views now cull from there",
			level.dimension().location(),
			String.format("%.2f", x), String.format("%.2f", y), String.format("%.2f", z)
		);
	}
	
	// Releases the capture.
	public static void onKill(LevelRenderer renderer) {
		if (capture == null) {
			return;
		}
		if (fieldsOwner != null && fieldsOwner != renderer) {
			((IPLevelRendererFrustumAccessor) fieldsOwner).ip_setCapturedFrustum(null);
		}
		capture = null;
		active = false;
		outerView = null;
		fieldsOwner = null;
		LOGGER.info("[IPFrustumCapture] frustum released");
	}
	
	// The player walks through a portal while the frustum is held. Carry the
	// capture along, in its own dimension, or not at all.
	public static void onPlayerCrossed(Portal portal) {
		Capture c = capture;
		if (c == null) {
			return;
		}
		if (c.playerDimension() != portal.level().dimension()) {
			return;
		}
		// append cancels a portal against its reverse, so walking through A and then back through
		// A's reverse leaves crossed empty.
		append(c.crossed, portal);
		LOGGER.info(
			"[IPFrustumCapture] capture followed through portal {} into {}; {} portal(s) between it and the player",
			portal.getUUID(),
			portal.getDestDim().location(),
			c.crossed.size()
		);
	}
	
	/**
		Resets the per-frame state and, when the player is in the capture's
		dimension, writes the captured view into the renderer's frustum fields.
	*/
	public static void onFrameStart(LevelRenderer renderer) {
		// The pass stack is emptied here, so every frame starts with no open passes.
		passes.clear();
		
		// These are reset before the early returns, so a missing capture or level leaves culling
		// on the live camera.
		active = false;
		outerView = null;
		
		Capture c = capture;
		ClientLevel level = Minecraft.getInstance().level;
		if (c == null || level == null) {
			return;
		}
		if (fieldsOwner != null && fieldsOwner != renderer) {
			((IPLevelRendererFrustumAccessor) fieldsOwner).ip_setCapturedFrustum(null);
			fieldsOwner = null;
		}
		
		// The capture only applies in the player's current dimension.
		if (level.dimension() != c.playerDimension()) {
			if (fieldsOwner == renderer) {
				((IPLevelRendererFrustumAccessor) renderer).ip_setCapturedFrustum(null);
				fieldsOwner = null;
			}
			return;
		}
		
		active = true;
		// The path here is only the crossed portals, with no render layers.
		outerView = viewAlong(c, List.of());
		writeFields(renderer, c, outerView);
		fieldsOwner = renderer;
	}
	
	// Whether culling currently works from a captured view.
	public static boolean isCulling() {
		// False when no capture applies, outside passes while another world render runs, or inside
		// a pass whose entry holds no view.
		return currentView() != null;
	}
	
	public static Vec3 cullingPos() {
		View view = currentView();
		return view == null ? Vec3.ZERO : view.pos;
	}
	
	// Built on demand from the current view.
	public static Frustum cullingFrustum() {
		View view = currentView();
		// A new Frustum is built on every call from the current view's matrix and the shared
		// capture projection, then placed at the view's position.
		Frustum frustum = new Frustum(view.view, capture.projection);
		frustum.prepare(view.pos.x, view.pos.y, view.pos.z);
		return frustum;
	}
	
	// The last portal on the current view's path.
	public static @Nullable Portal rimPortal() {
		View view = currentView();
		return view == null ? null : view.rim;
	}
	
	// Whether the portal is the reverse of the current view's rim portal.
	public static boolean leadsBack(Portal portal) {
		Portal rim = rimPortal();
		// False whenever the view has an empty path, since there is then no rim portal.
		return rim != null && Portal.isReversePortal(rim, portal);
	}
	
	/**
		Saves the renderer's frustum fields and, inside a portal pass, writes the
		captured view as seen through the portal layers.
	*/
	public static void beginPass(LevelRenderer renderer) {
		IPLevelRendererFrustumAccessor fields = (IPLevelRendererFrustumAccessor) renderer;
		
		Capture c = capture;
		View view = null;
		// Layers are appended after the crossed portals, so reverse pairs cancel. For example,
		// crossed [A] with the layer [reverse of A] gives an empty path, which is the original
		// captured camera.
		if (active && c != null && PortalRendering.isRendering()) {
			view = viewAlong(c, PortalRendering.getPortalLayersView());
		}
		
		Frustum oldFrustum = fields.ip_getCapturedFrustum();
		// An entry is still pushed when nothing changes, so each endPass pops exactly one entry
		// per beginPass.
		if (view == null && oldFrustum == null) {
			passes.add(new Pass(null, renderer, null, null, null));
			return;
		}
		
		// The points array is cloned shallowly. writeFields stores new Vector4f objects in the
		// slots rather than mutating the old ones, so the saved references keep their values.
		passes.add(new Pass(
			view,
			renderer,
			oldFrustum,
			new Vector3d(fields.ip_getFrustumPos()),
			fields.ip_getFrustumPoints().clone()
		));
		
		if (view != null) {
			writeFields(renderer, c, view);
		}
		else {
			// Inside a pass with no carried view, any captured frustum is cleared so the pass
			// culls from its own camera until endPass restores it.
			fields.ip_setCapturedFrustum(null);
		}
	}
	
	// Restores the fields saved by the matching beginPass.
	public static void endPass(LevelRenderer renderer) {
		if (passes.isEmpty()) {
			return;
		}
		Pass pass = passes.remove(passes.size() - 1);
		// On a renderer mismatch the entry is still popped, but the fields are left as they are.
		if (pass.renderer != renderer) {
			LOGGER.warn("[IPFrustumCapture] portal passes ended out of order; capture fields not restored");
			return;
		}
		if (pass.oldPos == null) {
			// Nothing to restore. Nothing was touched.
			return;
		}
		IPLevelRendererFrustumAccessor fields = (IPLevelRendererFrustumAccessor) renderer;
		
		fields.ip_setCapturedFrustum(pass.oldFrustum);
		fields.ip_getFrustumPos().set(pass.oldPos);
		// The eight saved corner references are copied back into the renderer's own array, not
		// into a new one.
		System.arraycopy(pass.oldPoints, 0, fields.ip_getFrustumPoints(), 0, 8);
	}
	
	// On the capture frame the fresh result is taken and recorded; otherwise the live decision stands.
	public static boolean occlusionDecision(
		Portal portal, boolean liveDecision, BooleanSupplier thisFrameResult
	) {
		View view = currentView();
		Capture c = capture;
		if (view == null || c == null) {
			return liveDecision;
		}
		// After the capture frame, the supplier is never called and the live decision is returned
		// unchanged.
		if (RenderStates.frameIndex != c.frame) {
			return liveDecision;
		}
		boolean visible = thisFrameResult.getAsBoolean();
		// Verdicts are recorded per path, so the same portal seen through different portal chains
		// gets separate entries.
		c.occlusion.put(occlusionKey(view, portal), visible);
		return visible;
	}
	
	/**
		Whether the portal was found occluded on the capture frame.
		
		A portal with no recorded verdict is not held hidden.
	*/
	public static boolean isHeldHidden(Portal portal) {
		View view = currentView();
		Capture c = capture;
		if (view == null || c == null) {
			return false;
		}
		// On the capture frame nothing is held hidden, because the verdicts are still being
		// recorded.
		if (RenderStates.frameIndex == c.frame) {
			return false;
		}
		// A missing key yields null, and Boolean.FALSE.equals(null) is false, so only a recorded
		// false verdict hides a portal.
		return Boolean.FALSE.equals(c.occlusion.get(occlusionKey(view, portal)));
	}
	
	private static List<UUID> occlusionKey(View view, Portal portal) {
		// Example: view path [A, B] and portal C give the key [A, B, C]. List equality compares
		// contents, so a freshly built key finds the stored entry.
		ArrayList<UUID> key = new ArrayList<>(view.path.size() + 1);
		key.addAll(view.path);
		key.add(portal.getUUID());
		return key;
	}
	
	// The deepest open pass owns culling.
	// Outside passes, the outer view applies unless another world render is in progress.
	private static @Nullable View currentView() {
		if (!active) {
			return null;
		}
		if (passes.isEmpty()) {
			// During another world render with no pass of ours open, no captured view applies.
			return WorldRenderInfo.isRendering() ? null : outerView;
		}
		return passes.get(passes.size() - 1).view;
	}
	
	// Append a portal, cancelling against the last one where one undoes the other.
	private static void append(List<Portal> path, Portal portal) {
		// Only the last element is checked. Path [A] plus the reverse of A gives [], while path
		// [A] plus B gives [A, B].
		if (!path.isEmpty() && Portal.isReversePortal(path.get(path.size() - 1), portal)) {
			path.remove(path.size() - 1);
		}
		else {
			path.add(portal);
		}
	}
	
	// The captured camera carried through the crossed portals and then the given layers.
	private static View viewAlong(Capture c, List<Portal> layers) {
		// The crossed list is copied, so adding layers never changes the capture itself.
		ArrayList<Portal> path = new ArrayList<>(c.crossed);
		for (Portal portal : layers) {
			append(path, portal);
		}
		Vec3 pos = c.pos;
		Matrix4f view = new Matrix4f(c.view);
		// The position goes through each portal's point transform in path order. The view matrix
		// is multiplied by each portal's extra camera transformation; portals without one leave it
		// unchanged.
		for (Portal portal : path) {
			pos = portal.transformPoint(pos);
			Matrix4f transformation = portal.getAdditionalCameraTransformation();
			if (transformation != null) {
				view.mul(transformation);
			}
		}
		// Portal ids along the path, used as occlusion keys
		List<UUID> ids = new ArrayList<>(path.size());
		for (Portal portal : path) {
			ids.add(portal.getUUID());
		}
		// The rim is null when the path is empty, which is how leadsBack and rimPortal report the
		// top-level view.
		return new View(pos, view, path.isEmpty() ? null : path.get(path.size() - 1), ids);
	}
	
	// Writes the outer view back into the fields of the renderer that owns them.
	public static void afterCapture(LevelRenderer renderer) {
		Capture c = capture;
		// This only rewrites the fields when a capture is held, this renderer owns the fields and
		// an outer view exists.
		if (c == null || fieldsOwner != renderer || outerView == null) {
			return;
		}
		writeFields(renderer, c, outerView);
	}
	
	private static void writeFields(LevelRenderer renderer, Capture c, View view) {
		IPLevelRendererFrustumAccessor fields = (IPLevelRendererFrustumAccessor) renderer;
		
		Frustum frustum = new Frustum(view.view, c.projection);
		fields.ip_setCapturedFrustum(frustum);
		fields.ip_getFrustumPos().set(view.pos.x, view.pos.y, view.pos.z);
		
		// The eight frustum corners in world space.
		Vector4f[] points = fields.ip_getFrustumPoints();
		// The inverse of projection × view maps each clip-cube corner back to world space, and the
		// divide by w below turns the homogeneous result into a point.
		Matrix4f inverse = new Matrix4f(c.projection).mul(view.view).invert();
		for (int i = 0; i < 8; i++) {
			Vector4f corner = inverse.transform(new Vector4f(NDC_CORNERS[i]));
			points[i] = corner.div(corner.w());
		}
		
		// Push each far corner out along its edge to OUTLINE_FAR from the near corner.
		for (int i = 0; i < 4; i++) {
			Vector4f near = points[i];
			Vector4f far = points[i + 4];
			float dx = far.x() - near.x();
			float dy = far.y() - near.y();
			float dz = far.z() - near.z();
			float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (length > 0 && length < OUTLINE_FAR) {
				float scale = OUTLINE_FAR / length;
				points[i + 4] = new Vector4f(near.x() + dx * scale, near.y() + dy * scale, near.z() + dz * scale, 1);
			}
		}
	}
}
