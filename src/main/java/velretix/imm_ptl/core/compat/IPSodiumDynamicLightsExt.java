/*
 * Added to Sodium Dynamic Lights' main class by MixinSodiumDynamicLights_StraddleLights: visits
 * every light source under the mod's read lock (the action must not take the write lock).
 */
package velretix.imm_ptl.core.compat;

import java.util.function.Consumer;

import toni.sodiumdynamiclights.DynamicLightSource;

public interface IPSodiumDynamicLightsExt {
    void ip_forEachSource(Consumer<DynamicLightSource> action);
}
