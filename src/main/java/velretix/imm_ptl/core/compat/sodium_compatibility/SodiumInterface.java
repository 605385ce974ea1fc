/*
 * What the portal code asks of Sodium: the frustum culler of the current terrain setup, and whether
 * a section is built. Without Sodium the invoker answers false.
 */
package velretix.imm_ptl.core.compat.sodium_compatibility;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.render.FrustumCuller;

public class SodiumInterface {
    /** Made anew at each Sodium terrain setup; null before the first. */
    @Nullable
    public static FrustumCuller frustumCuller = null;

    public static Invoker invoker = ModList.get() != null && ModList.get().isLoaded("sodium")
        ? new OnSodium() : new Invoker();

    public static class Invoker {
        public boolean isSectionBuilt(ResourceKey<Level> dimension, int chunkX, int sectionY, int chunkZ) {
            return false;
        }
    }

    private static final class OnSodium extends Invoker {
        @Override
        public boolean isSectionBuilt(ResourceKey<Level> dimension, int chunkX, int sectionY, int chunkZ) {
            LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(dimension);
            return renderer != null && renderer.getSodiumRenderer() != null
                && renderer.getSodiumRenderer().isSectionReady(chunkX, sectionY, chunkZ);
        }
    }
}
