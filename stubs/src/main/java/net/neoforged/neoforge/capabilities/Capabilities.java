// Stand-in for NeoForge's Capabilities: the capabilities NeoForge itself defines.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class Capabilities {
    private Capabilities() {
    }

    /**
     * Only BLOCK is given here, while NeoForge's FluidHandler also defines ENTITY and ITEM
     * capabilities.
     */
    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
            BlockCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"), IFluidHandler.class, Direction.class);

        private FluidHandler() {
        }
    }
}
