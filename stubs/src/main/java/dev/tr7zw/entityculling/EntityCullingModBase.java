// Stand-in for EntityCulling's mod base: the mod instance and its config, made when the mod starts.
package dev.tr7zw.entityculling;

import dev.tr7zw.entityculling.versionless.Config;

public class EntityCullingModBase {
    public static EntityCullingModBase instance = new EntityCullingModBase();

    public Config config = new Config();
}
