package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.gantry.GantryContraptionEntity;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.IPPortalTeleportExempt;

// Marks gantry contraptions as exempt from portal teleportation.
@Mixin(value = GantryContraptionEntity.class, remap = false)
public class MixinGantryContraptionEntity_PortalGuard implements IPPortalTeleportExempt {}
