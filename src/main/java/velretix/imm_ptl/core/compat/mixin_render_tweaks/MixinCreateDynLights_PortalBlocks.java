/*
 * Adjusts the light emission value that the dynamic-lights handler's scanChunk reads for each
 * block. Non-emitting blocks and blocks other than the portal placeholder pass through unchanged;
 * for a placeholder, ip_keepsSource decides from its axis and its neighbours in the same chunk
 * section whether the emission stays or becomes 0. The first zeroing is logged once.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.logging.LogUtils;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

// A portal on a ship consists of many portal-placeholder blocks, and with dynamic lights each of them
// would become a light source. Only some of them keep their light emission: the first block of each
// run of portal blocks, and the blocks on every 4th coordinate.
@Pseudo
@Mixin(targets = "top.leonx.dynlight.sodium.sable.SableSubLevelEventHandler", remap = false)
public class MixinCreateDynLights_PortalBlocks {
	@Unique
	private static final Logger IP_LOGGER = LogUtils.getLogger();
	@Unique
	private static boolean ip_logged;
	
	@ModifyExpressionValue(
		method = "scanChunk",
		at = @At(
			value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getLightEmission()I"
		)
	)
	private static int ip_portalBlocksOnAGrid(
		int emission,
		@Local(name = "state") BlockState state,
		@Local(name = "section") LevelChunkSection section,
		@Local(name = "x") int x,
		@Local(name = "y") int y,
		@Local(name = "z") int z
	) {
		// Testing emission first avoids the block comparison for the common dark block.
		if (emission == 0 || state.getBlock() != PortalPlaceholderBlock.instance) {
			return emission;
		}
		
		if (ip_keepsSource(section, state, x, y, z)) {
			return emission;
		}
		
		// Static and never reset, so only the first thinned portal block is logged.
		if (!ip_logged) {
			ip_logged = true;
			IP_LOGGER.info("[IPDynLights] a portal on a ship keeps a dynamic light on every 4th block");
		}
		
		return 0;
	}
	
	/**
	 * Along each axis other than the portal's axis, a portal block keeps its light if its coordinate
	 * is a multiple of 4 or the previous block along that axis is not a portal block.
	 */
	@Unique
	private static boolean ip_keepsSource(LevelChunkSection section, BlockState state, int x, int y, int z) {
		// AXIS is the placeholder's axis property, and the axis equal to it is ignored, so only
		// the other two axes are thinned. Example: normal Z, y = 8 passes since 8 & 3 is 0; along
		// a run of portal blocks at x = 0..7, x = 0 and x = 4 are multiples of 4 and keep light,
		// while x = 1 fails because the block at x = 0 is a portal block.
		Direction.Axis normal = state.getValue(PortalPlaceholderBlock.AXIS);
		return (normal == Direction.Axis.X || (x & 3) == 0 || !ip_isPortalBlock(section, x - 1, y, z))
			&& (normal == Direction.Axis.Y || (y & 3) == 0 || !ip_isPortalBlock(section, x, y - 1, z))
			&& (normal == Direction.Axis.Z || (z & 3) == 0 || !ip_isPortalBlock(section, x, y, z - 1));
	}
	
	@Unique
	private static boolean ip_isPortalBlock(LevelChunkSection section, int x, int y, int z) {
		// Compares with the single block instance, so any other block, air included, counts as a
		// non-portal neighbour.
		return section.getBlockState(x, y, z).getBlock() == PortalPlaceholderBlock.instance;
	}
}
