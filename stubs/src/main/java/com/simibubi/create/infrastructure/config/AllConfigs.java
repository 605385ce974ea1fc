// Stand-in for Create's AllConfigs: the server config, with the kinetics options the project reads
// at their defaults.
package com.simibubi.create.infrastructure.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AllConfigs {
    private static final CServer SERVER = new CServer(new ModConfigSpec.Builder());

    private AllConfigs() {
    }

    public static CServer server() {
        return SERVER;
    }

    public static final class CServer {
        public final CKinetics kinetics;

        CServer(ModConfigSpec.Builder builder) {
            kinetics = new CKinetics(builder);
        }
    }

    public static final class CKinetics {
        /** How many blocks a pulley's rope may reach. */
        public final ModConfigSpec.IntValue maxRopeLength;

        CKinetics(ModConfigSpec.Builder builder) {
            maxRopeLength = builder.defineInRange("maxRopeLength", 384, 1, Integer.MAX_VALUE);
        }
    }
}
