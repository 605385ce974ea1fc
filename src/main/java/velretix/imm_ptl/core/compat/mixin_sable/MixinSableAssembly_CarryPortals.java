/*
 * Around every block move of Sable's assembly and disassembly: before it, the portal ends on the
 * moving blocks are carried, attached, detached or shattered (IPShipPortalAnchors.onBlocksMoving,
 * given the portals next to the blocks); after it, the portal areas left behind are filled again
 * (afterBlocksMoved).
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public class MixinSableAssembly_CarryPortals {
	@Inject(method = "moveBlocks", at = @At("HEAD"))
	private static void ip_carryPortals(
		ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, CallbackInfo ci
	) {
		IPShipPortalAnchors.onBlocksMoving(level, transform, blocks, ip_portalsNear(level, blocks));
	}
	
	@Inject(method = "moveBlocks", at = @At("RETURN"))
	private static void ip_refillPortalAreas(
		ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, CallbackInfo ci
	) {
		IPShipPortalAnchors.afterBlocksMoved();
	}
	
	/** The live portals whose boxes touch the moving blocks, one block around. */
	@Unique
	private static List<Portal> ip_portalsNear(ServerLevel level, Iterable<BlockPos> blocks) {
		AABB box = null;
		for (BlockPos pos : blocks) {
			AABB cell = new AABB(pos);
			box = box == null ? cell : box.minmax(cell);
		}
		return box == null ? List.of() : IPPortalLookup.touching(level, box.inflate(1), portal -> !portal.isRemoved());
	}
}
