// Stand-in for Pipes 'n Physics' config: the switch for its own fluid engine, on by default.
package de.devin.pipesnphysics;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PipesNPhysicsConfig {
    public static final ModConfigSpec.BooleanValue ENABLE_ENGINE = new ModConfigSpec.Builder().define("enableEngine", true);

    private PipesNPhysicsConfig() {
    }
}
