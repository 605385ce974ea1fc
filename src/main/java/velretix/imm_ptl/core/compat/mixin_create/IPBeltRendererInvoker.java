/*
 * Lets other code call the non-public renderItem method of Create's BeltRenderer to draw one
 * TransportedItemStack on a belt.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = BeltRenderer.class, remap = false)
public interface IPBeltRendererInvoker {
    /**
     * Parameters must match renderItem's declared types and order exactly, since the invoker binds
     * to that signature; callers cast a BeltRenderer instance to this interface to use it.
     */
    @Invoker("renderItem")
    void ip$renderItem(
        BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
        int light, int overlay, Direction beltFacing, Vec3i baseOffset, BeltSlope slope,
        int sideOffset, boolean trackingUpwards, boolean alongFirst,
        TransportedItemStack transported, Vec3 localPos
    );
}
