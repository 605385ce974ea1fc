/*
 * Adjusts how a train carriage's dimensional copies hand riders over while the carriage crosses a
 * portal. During updatePassengerLoadout, a seat counts as this copy's when it lies on this copy's
 * side of the portal plane. dismountPlayer first records the rider's seated position. The wrapped
 * teleport then carries that position through the portal, turns the rider's view, teleports
 * through IPCreateRiderTeleport, and seats the rider on the copy in the other dimension, telling
 * the rider's client. Create's own teleport runs when there is no crossing or when the custom
 * teleport fails.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ScaleUtils;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderHandOver;
import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderTeleport;
import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * When a carriage crosses a portal, riders handed over between its dimensional
 * copies are moved through the portal seamlessly instead of being teleported to
 * the position Create computed. If the carriage is not crossing a portal, the
 * original dismount runs unchanged.
 */
@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity", remap = false)
public class MixinCarriageDimensionalEntity_SeamlessRiderTeleport {

	/**
	 * Weak reference to this copy's contraption entity; it may be null or cleared, which is why
	 * the teleport wrapper checks both.
	 */
	@Shadow
	public WeakReference<CarriageContraptionEntity> entity;

	/** Where the rider was sitting before being dismounted. */
	@Unique
	private @Nullable Vec3 ip_seatedPosition;

	/**
	 * While the carriage crosses a portal plane, decide whether a seat belongs to
	 * this copy by which side of the plane it is on.
	 */
	@WrapOperation(
		method = "updatePassengerLoadout",
		require = 0, expect = 0,
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;isLocalCoordWithin(Lnet/minecraft/core/BlockPos;II)Z"
		)
	)
	private boolean ip_seatOnThisSideOfPlane(
		CarriageContraptionEntity carriage, BlockPos seat, int min, int max,
		Operation<Boolean> original
	) {
		// A null seat skips the crossing lookup; a null seat, no crossing, or the far half of a
		// crossing all go to Create's own bounds check.
		IPCreateCarriageCrossing.Crossing crossing = seat == null ? null
			: IPCreateCarriageCrossing.of(carriage, (Carriage.DimensionalCarriageEntity) (Object) this);
		if (crossing != null && !crossing.farHalf()) {
			return IPCreateRiderHandOver.isOnOwnSide(carriage, crossing, seat);
		}
		return original.call(carriage, seat, min, max);
	}

	/**
	 * Remember the rider's position while still seated, before the dismount moves them.
	 */
	@Inject(
		method = "dismountPlayer",
		require = 0, expect = 0,
		at = @At("HEAD")
	)
	private void ip_rememberSeat(ServerLevel level, ServerPlayer player, Integer seat, boolean capture, CallbackInfo ci) {
		// Consumed and cleared by the teleport wrapper below.
		ip_seatedPosition = player.position();
	}

	/**
	 * Moves the rider through the portal the carriage is crossing, then seats them
	 * on the carriage copy on the other side.
	 */
	@WrapOperation(
		method = "dismountPlayer",
		require = 0, expect = 0,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerPlayer;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"
		)
	)
	private void ip_teleportRiderSeamlessly(
		ServerPlayer player, ServerLevel level, double x, double y, double z,
		float yaw, float pitch, Operation<Void> original
	) {
		// With no live carriage entity there is no crossing, and the rider goes to Create's
		// position.
		CarriageContraptionEntity leftCarriage = entity != null ? entity.get() : null;
		// Without a portal crossing the rider goes where Create computed.
		Vec3 target = new Vec3(x, y, z);
		IPCreateCarriageCrossing.Crossing crossing = leftCarriage != null
			? IPCreateCarriageCrossing.of(leftCarriage, (Carriage.DimensionalCarriageEntity) (Object) this)
			: null;
		Vec3 seated = ip_seatedPosition;
		ip_seatedPosition = null;
		// Only when the rider goes to the portal's destination dimension is the seated
		// position carried through the portal.
		if (crossing != null && seated != null
			&& crossing.portal().getDestDim().equals(level.dimension())) {
			target = crossing.via().riderThrough(seated);
			// Rotate the rider's look through the portal as well, before teleporting.
			Vec3 look = crossing.portal().transformLocalVecNonScale(player.getLookAngle());
			// Yaw and pitch are rebuilt from the rotated look vector: a look of (0, 0, 1) gives
			// yaw 0 and pitch 0, (-1, 0, 0) gives yaw 90, and (0, -1, 0) gives pitch 90, straight
			// down.
			player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
			player.setXRot((float) Math.toDegrees(Math.atan2(-look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
		}
		// The incoming yaw and pitch are used only if this teleport reports failure.
		boolean worked = IPCreateRiderTeleport.teleport(player, leftCarriage, level, target.x, target.y, target.z);
		if (!worked) {
			// Fall back to the original teleport.
			original.call(player, level, x, y, z, yaw, pitch);
			return;
		}

		// Scale changes from the portal are applied only after a successful teleport through a
		// crossing.
		if (crossing != null && seated != null
			&& crossing.portal().getDestDim().equals(level.dimension())) {
			ScaleUtils.onServerEntityTeleported(player, crossing.portal());
		}

		// Seat the rider on the other copy of the carriage right away and tell the
		// rider's client about it.
		if (crossing != null && leftCarriage.getCarriage() != null) {
			// The other copy is found in the carriage's entity map by the crossing's other key,
			// and its loadout is rebuilt so the rider is seated there at once.
			Carriage.DimensionalCarriageEntity far = (Carriage.DimensionalCarriageEntity)
				((IPCarriageAccessor) leftCarriage.getCarriage()).ip_getEntities().get(crossing.otherKey());
			CarriageContraptionEntity farEntity = far != null ? far.entity.get() : null;
			if (farEntity != null) {
				far.updatePassengerLoadout();
				// The passengers packet is sent only if the rebuild actually seated the player,
				// and it is redirected to the dimension the player was teleported into.
				if (farEntity.hasPassenger(player)) {
					PacketRedirection.sendRedirectedMessage(
						player, level.dimension(),
						new ClientboundSetPassengersPacket(farEntity)
					);
				}
			}
		}
	}

}
