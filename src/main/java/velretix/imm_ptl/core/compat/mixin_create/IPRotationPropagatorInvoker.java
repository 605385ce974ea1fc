/*
 * Reaches two private helpers of Create's RotationPropagator: how a face's speed relates to its
 * block's, and the kinetic neighbours a block is joined to.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = RotationPropagator.class, remap = false)
public interface IPRotationPropagatorInvoker {
    @Invoker("getAxisModifier")
    static float ip$getAxisModifier(KineticBlockEntity be, Direction side) {
        throw new AssertionError();
    }

    @Invoker("getConnectedNeighbours")
    static List<KineticBlockEntity> ip$getConnectedNeighbours(KineticBlockEntity be) {
        throw new AssertionError();
    }
}
