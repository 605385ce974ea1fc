// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid's textures and tint; water and lava as
// in the game, other fluids by their name.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
    ResourceLocation getStillTexture();

    ResourceLocation getFlowingTexture();

    int getTintColor();

    default ResourceLocation getFlowingTexture(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return getFlowingTexture();
    }

    default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return getTintColor();
    }

    /**
     * Unlike NeoForge, which returns the extensions registered for the fluid's type, this stub
     * builds them from the fluid's name.
     */
    static IClientFluidTypeExtensions of(FluidState state) {
        String name = state.getType() == Fluids.WATER ? "minecraft:block/water"
            : state.getType() == Fluids.LAVA ? "minecraft:block/lava" : state.getType().toString();
        // Water has one fixed tint here at every position, while the game colours water by its
        // biome.
        int tint = state.getType() == Fluids.WATER ? 0xFF3F76E4 : 0xFFFFFFFF;
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return ResourceLocation.parse(name + "_still");
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return ResourceLocation.parse(name + "_flow");
            }

            @Override
            public int getTintColor() {
                return tint;
            }
        };
    }
}
