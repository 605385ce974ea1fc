/*
 * The one gate the compat code asks about Iris's state. Without Iris the invoker answers false to
 * everything; with Iris it asks Iris through IPIrisCompat.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import net.neoforged.fml.ModList;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisCompat;

public class IrisInterface {
    public static Invoker invoker = ModList.get() != null && ModList.get().isLoaded("iris")
        ? new OnIris() : new Invoker();

    /** Iris's state as far as the portal renderer needs it; this one is for no Iris. */
    public static class Invoker {
        /** A shader pack is in use. */
        public boolean isShaders() {
            return false;
        }

        /** Iris is drawing its shadow pass now. */
        public boolean isRenderingShadowMap() {
            return false;
        }
    }

    private static final class OnIris extends Invoker {
        @Override
        public boolean isShaders() {
            return IPIrisCompat.isShaderPackInUse();
        }

        @Override
        public boolean isRenderingShadowMap() {
            return IPIrisCompat.isRenderingShadowPass();
        }
    }
}
