/*
 * Lights a ship from a dimension without skylight with the far side's sky level while it is
 * projected into a dimension that has skylight. replacedSky decides whether a sky level applies
 * and which one. farHalfPackedLight raises the sky half of packed light values. begin swaps the
 * shader's lightmap sampler for a 16x16 texture in which every row is the real lightmap's row at
 * that sky level, and end restores the bound lightmap. begin and end must wrap the same draw, and
 * boundUnit tells end which unit to restore.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL13;

import velretix.imm_ptl.core.ducks.IEShader;
import velretix.imm_ptl.core.mixin.client.render.IELightTexture;
import velretix.imm_ptl.core.render.context_management.RenderStates;

public final class IPFarHalfSkyLightmap {
	private static final String LIGHTMAP_SAMPLER = "Sampler2";
	
	@Nullable
	private static DynamicTexture texture;
	@Nullable
	private static LightTexture filledFrom;
	/**
	 * filledFrom, filledSky and filledFrame key the cached texture contents; -1 means nothing has
	 * been filled yet.
	 */
	private static int filledSky = -1;
	private static int filledFrame = -1;
	/**
	 * Texture unit holding the substitute between begin and end, or -1 when end has nothing to
	 * restore.
	 */
	private static int boundUnit = -1;
	
	private IPFarHalfSkyLightmap() {
	}
	
	/**
	 * Returns -1 when nothing should be replaced: not projecting, the ship's own level already has
	 * skylight, the drawn level has none, or the far side's sky light is 0.
	 */
	public static int replacedSky(ClientSubLevel ship) {
		if (!IPStraddleRender.isProjecting() || ship.getLevel().dimensionType().hasSkyLight()) {
			return -1;
		}
		ClientLevel drawn = Minecraft.getInstance().level;
		if (drawn == null || !drawn.dimensionType().hasSkyLight()) {
			return -1;
		}
		int sky = IPStraddleRender.farHalfSkyLight(ship);
		return sky > 0 ? sky : -1;
	}
	
	public static int farHalfPackedLight(ClientSubLevel ship, int packed) {
		int sky = replacedSky(ship);
		// Sky light is only ever raised, e.g. packed block 7, sky 2 with a far sky of 12 becomes
		// block 7, sky 12.
		return sky < 0 ? packed
			: LightTexture.pack(LightTexture.block(packed), Math.max(sky, LightTexture.sky(packed)));
	}
	
	public static void begin(ClientSubLevel ship, ShaderInstance shader) {
		int sky = replacedSky(ship);
		if (sky < 0 || !(shader instanceof IEShader ext)) {
			return;
		}
		int unit = ext.ip_samplerUnit(LIGHTMAP_SAMPLER);
		if (unit < 0) {
			return;
		}
		// The active unit is saved and restored so only the lightmap unit's binding changes for
		// the caller.
		int active = GlStateManager._getActiveTexture();
		RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
		// When fill fails nothing is bound, boundUnit stays -1 and end does nothing.
		if (!fill(Minecraft.getInstance().gameRenderer.lightTexture(), sky)) {
			RenderSystem.activeTexture(active);
			return;
		}
		RenderSystem.bindTexture(texture.getId());
		RenderSystem.activeTexture(active);
		boundUnit = unit;
	}
	
	public static void end() {
		if (boundUnit < 0) {
			return;
		}
		int active = GlStateManager._getActiveTexture();
		RenderSystem.activeTexture(GL13.GL_TEXTURE0 + boundUnit);
		// Rebinds the texture RenderSystem records in shader texture slot 2, the lightmap slot.
		RenderSystem.bindTexture(RenderSystem.getShaderTexture(2));
		RenderSystem.activeTexture(active);
		boundUnit = -1;
	}
	
	private static boolean fill(LightTexture lightmap, int sky) {
		NativeImage source = ((IELightTexture) lightmap).ip_getLightPixels();
		if (source == null) {
			return false;
		}
		if (texture == null) {
			texture = new DynamicTexture(16, 16, false);
		}
		// Skips the copy when the same lightmap at the same sky level was already copied this
		// frame; a new frame always recopies.
		if (filledFrom == lightmap && filledSky == sky && filledFrame == RenderStates.frameIndex) {
			return true;
		}
		NativeImage pixels = texture.getPixels();
		if (pixels == null) {
			return false;
		}
		// Copies source row sky into all 16 rows, so whatever sky coordinate the shader samples,
		// it gets that block level's brightness at the far-side sky level.
		for (int block = 0; block < 16; block++) {
			int color = source.getPixelRGBA(block, sky);
			for (int row = 0; row < 16; row++) {
				pixels.setPixelRGBA(block, row, color);
			}
		}
		texture.upload();
		filledFrom = lightmap;
		filledSky = sky;
		filledFrame = RenderStates.frameIndex;
		return true;
	}
}
