/*
 * Groups portal pieces by dimension and packed section position, publishes each new grouping by
 * swapping one volatile map, and feeds the pieces into NeoForge section builds. Callers build a
 * fresh map with add and hand it to publish. publish swaps the map in and marks dirty every
 * section whose list changed, so the renderer rebuilds it. Each rebuild fires
 * onAddSectionGeometry, which asks every drawn kind for that section's list and registers a
 * renderer that calls the kind's Draw once per piece. putModel and pastFace are helpers a Draw can
 * use to emit model quads, optionally cut at a block face.
 */
package velretix.imm_ptl.core.compat.portal_pieces;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.mixin_create.IPLevelRendererSectionInvoker;

/**
 * A kind of portal pieces, keyed by dimension and section, that are drawn as section
 * geometry through {@link AddSectionGeometryEvent} by the owner-supplied {@link Draw}.
 * Publishing a new set of pieces marks the sections whose pieces changed dirty.
 *
 * @param <T> the piece type
 */
public final class IPPortalSectionPieces<T> {
	
	/**
	 * Null comes first so getQuads also yields the quads not tied to any face, and the six
	 * directions then yield the face-culled lists, so putModel walks every quad list of the model.
	 */
	public static final Direction[] SIDES = {
		null,
		Direction.DOWN,
		Direction.UP,
		Direction.NORTH,
		Direction.SOUTH,
		Direction.WEST,
		Direction.EAST};
	
	/**
	 * How far short of a block face a vertex still counts as lying on it when clipping.
	 */
	private static final float FACE_EPSILON = 1e-4f;
	
	/**
	 * Every kind that has a drawer, for the section geometry event to walk.
	 * CopyOnWriteArrayList means the adding and listing of portal pieces are safe if done on different threads
	 */
	private static final List<IPPortalSectionPieces<?>> DRAWN = new CopyOnWriteArrayList<>();
	
	/**
	 * Draws one piece into one section build.
	 *
	 * @param section the origin of the section being built
	 */
	@FunctionalInterface
	public
	interface Draw<T> {
		void draw(
			AddSectionGeometryEvent.SectionRenderingContext context, BlockPos section, T piece
		);
	}
	
	/**
	 * The drawer, or null for a kind that is only queried, never drawn.
	 */
	@Nullable
	private final Draw<T> draw;
	
	/**
	 * The published map, replaced wholesale by {@link #publish}.
	 */
	private volatile Map<ResourceKey<Level>, Map<Long, List<T>>> pieces =
		Map.of();
	
	private IPPortalSectionPieces(
		@Nullable Draw<T> draw
	) {
		this.draw = draw;
	}
	
	/**
	 * Only kinds with a drawer join DRAWN, so onAddSectionGeometry never reaches a kind whose draw
	 * is null. Each call makes a new kind and a new entry, and nothing shown here removes entries.
	 */
	public static <T> IPPortalSectionPieces<T> create(
		@Nullable Draw<T> draw
	) {
		IPPortalSectionPieces<T> made = new IPPortalSectionPieces<>(draw);
		if (draw != null) {
			DRAWN.add(made);
		}
		return made;
	}
	
	/**
	 * Groups a piece under its dimension and the packed SectionPos of its block, creating the
	 * inner map and list on first use. Pieces in one section keep insertion order, and duplicates
	 * are kept. The map passed in must be mutable, such as one being built for publish.
	 */
	public static <T> void add(
		Map<ResourceKey<Level>, Map<Long, List<T>>> found,
		ResourceKey<Level> dimension,
		BlockPos pos,
		T piece
	) {
		found
			.computeIfAbsent(dimension, d -> new HashMap<>())
			.computeIfAbsent(SectionPos.asLong(pos), s -> new ArrayList<>())
			.add(piece);
	}
	
	/**
	 * For read by providers deciding whether to do work at all.
	 */
	public Map<ResourceKey<Level>, Map<Long, List<T>>> current() {
		// Returns whatever map was last published, initially the empty Map.of(). A caller holding
		// the returned reference keeps that snapshot even if publish swaps in another.
		return pieces;
	}
	
	/**
	 * Replaces the whole map and makes the sections whose pieces changed redraw.
	 * Sections whose piece lists are equal in both maps are left alone.
	 *
	 * @param important passed on as the importance of the section rebuild
	 */
	public void publish(
		Map<ResourceKey<Level>, Map<Long, List<T>>> found,
		boolean important
	) {
		// The new map is stored before any section is marked dirty, so a rebuild reading pieces
		// already sees it. Example: previous {A:[p], C:[r]}, found {A:[p], B:[q]}. The first
		// remesh marks C, which is gone, and the second marks B, which is new. A is left alone
		// because its lists are equal. A section whose list changed in both maps is marked by both
		// calls.
		Map<ResourceKey<Level>, Map<Long, List<T>>> previous = pieces;
		pieces = found;
		remesh(previous, found, important);
		remesh(found, previous, important);
	}
	
	/**
	 * Marks dirty every section of {@code from} whose pieces differ from those in {@code to}.
	 * Called in both directions, so sections present in only one map are covered too.
	 * Dimensions without a loaded client world are skipped.
	 */
	private static <T> void remesh(
		Map<ResourceKey<Level>, Map<Long, List<T>>> from,
		Map<ResourceKey<Level>, Map<Long, List<T>>> to,
		boolean important
	) {
		for (Map.Entry<ResourceKey<Level>, Map<Long, List<T>>> dimension : from.entrySet()) {
			Map<Long, List<T>> other = to.getOrDefault(dimension.getKey(), Map.of());
			LevelRenderer renderer = null;
			for (Map.Entry<Long, List<T>> section : dimension.getValue().entrySet()) {
				// List equality is element-wise, so an equal list in a new map counts as
				// unchanged. A section missing from the other map compares against null and is
				// always marked.
				if (Objects.equals(section.getValue(), other.get(section.getKey()))) {
					continue;
				}
				// The renderer is looked up at most once per dimension, and only when a changed
				// section is found. If no client world has this dimension, the break skips the
				// rest of that dimension's sections.
				if (renderer == null) {
					if (ClientWorldLoader.getClientWorlds().stream().noneMatch(w -> w.dimension() == dimension.getKey())) {
						break;
					}
					renderer = ClientWorldLoader.getWorldRenderer(dimension.getKey());
				}
				// The packed key is unpacked back into section x, y and z for the dirty call.
				long key = section.getKey();
				((IPLevelRendererSectionInvoker) renderer).ip$setSectionDirty(
					SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), important
				);
			}
		}
	}
	
	/**
	 * NeoForge fires once per section build with the section's origin.
	 */
	public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
		// The origin is packed the same way add packs block positions, so it matches the keys of
		// the published maps.
		long section = SectionPos.asLong(event.getSectionOrigin());
		for (IPPortalSectionPieces<?> kind : DRAWN) {
			kind.addTo(event, section);
		}
	}
	
	private void addTo(
		AddSectionGeometryEvent event, long section
	) {
		// The map is read once here, so a later publish does not change the list this build draws.
		// No map for the dimension, or no list for the section, means no renderer is added.
		Map<Long, List<T>> sections = pieces.get(event.getLevel().dimension());
		List<T> here = sections == null ? null : sections.get(section);
		if (here == null) {
			return;
		}
		// the renderer runs later, during the section build
		BlockPos origin = event.getSectionOrigin().immutable();
		// Cannot be null here, because only kinds created with a drawer are in DRAWN.
		Draw<T> drawing = Objects.requireNonNull(draw);
		event.addRenderer(context -> {
			for (T piece : here) {
				drawing.draw(context, origin, piece);
			}
		});
	}
	
	/**
	 * Renders a model into the building section, for every render type and side.
	 * The optional clip is applied per quad first; quads it maps to null are dropped.
	 * Coordinates are the model's own — add a translated pose for offsets.
	 */
	public static void putModel(
		AddSectionGeometryEvent.SectionRenderingContext context,
		PoseStack poses,
		BakedModel model,
		BlockState state,
		ModelData data,
		RandomSource random,
		int light,
		@Nullable UnaryOperator<BakedQuad> clip
	) {
		// Each quad is written with the region's shade for its direction as red, green and blue,
		// alpha 1, the given packed light and no overlay, using the current top of poses.
		BlockAndTintGetter region = context.getRegion();
		for (RenderType renderType : model.getRenderTypes(state, random, data)) {
			VertexConsumer consumer = context.getOrCreateChunkBuffer(renderType);
			for (Direction side : SIDES) {
				for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
					// The clip sees the original quad and may return it, a replacement or null.
					BakedQuad drawn = clip == null ? quad : clip.apply(quad);
					if (drawn != null) {
						float shade = region.getShade(drawn.getDirection(), drawn.isShade());
						consumer.putBulkData(poses.last(), drawn, shade, shade, shade, 1f, light, OverlayTexture.NO_OVERLAY);
					}
				}
			}
		}
	}
	
	/**
	 * Clips a quad to the part lying on or beyond the block face toward {@code toward}
	 * (the plane at 1 or 0 on that face's axis).
	 *
	 * @return the quad itself when fully kept, the clipped quad, or null when nothing
	 * is kept or the clip does not leave three or four vertices
	 */
	@Nullable
	public static BakedQuad pastFace(BakedQuad quad, Direction toward) {
		// Each quad holds four vertices of stride ints. The axis ordinal (X 0, Y 1, Z 2) doubles
		// as the offset of that coordinate within a vertex, because position is stored first as
		// raw float bits.
		int[] vertices = quad.getVertices();
		int stride = vertices.length / 4;
		int axis = toward.getAxis().ordinal();
		boolean positive = toward.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		float face = positive ? 1f : 0f;
		float[] along = new float[4];
		boolean[] inside = new boolean[4];
		boolean all = true;
		boolean none = true;
		for (int v = 0; v < 4; v++) {
			along[v] = Float.intBitsToFloat(vertices[v * stride + axis]);
			// A vertex is kept when it lies at or past the face within FACE_EPSILON. For DOWN,
			// NORTH or WEST the face is the plane at 0, and kept means at or below it.
			inside[v] = positive ? along[v] >= face - FACE_EPSILON : along[v] <= face + FACE_EPSILON;
			all &= inside[v];
			none &= !inside[v];
		}
		if (all) {
			return quad;
		}
		if (none) {
			return null;
		}
		List<int[]> kept = new ArrayList<>(5);
		// Walks each edge once, keeping the start vertex if it is inside and adding a vertex on
		// the plane where the edge crosses it. Example toward UP with y values 0.5, 0.5, 1.5, 1.5:
		// edge 1 to 2 gives t = (1 - 0.5) / (1.5 - 0.5) = 0.5, a vertex at y 1. Vertices 2 and 3
		// follow, then edge 3 to 0 adds another vertex at y 1, four in all.
		for (int v = 0; v < 4; v++) {
			int next = (v + 1) % 4;
			if (inside[v]) {
				kept.add(Arrays.copyOfRange(vertices, v * stride, v * stride + stride));
			}
			if (inside[v] != inside[next]) {
				float t = (face - along[v]) / (along[next] - along[v]);
				int[] vertex = Arrays.copyOfRange(vertices, v * stride, v * stride + stride);
				// position and uv are interpolated; the other vertex data is taken from the first vertex
				for (int i : new int[]{0, 1, 2, 4, 5}) {
					float start = Float.intBitsToFloat(vertices[v * stride + i]);
					float end = Float.intBitsToFloat(vertices[next * stride + i]);
					vertex[i] = Float.floatToRawIntBits(start + (end - start) * t);
				}
				// The clipped coordinate is set exactly to the face rather than to the
				// interpolated value.
				vertex[axis] = Float.floatToRawIntBits(face);
				kept.add(vertex);
			}
		}
		// One vertex inside gives three entries, that vertex plus two crossings. Three vertices
		// inside give five, which this returns as null.
		if (kept.size() < 3 || kept.size() > 4) {
			return null;
		}
		// a triangle is padded to a quad by repeating its last vertex
		while (kept.size() < 4) {
			kept.add(kept.get(kept.size() - 1));
		}
		int[] clipped = new int[stride * 4];
		for (int v = 0; v < 4; v++) {
			System.arraycopy(kept.get(v), 0, clipped, v * stride, stride);
		}
		
		// Tint, face direction, sprite, shade and ambient occlusion flags carry over from the
		// source quad.
		return new BakedQuad(clipped, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
	}
}
