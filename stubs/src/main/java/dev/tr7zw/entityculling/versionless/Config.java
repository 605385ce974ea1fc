// Stand-in for EntityCulling's config: the switch that leaves block entities unculled.
package dev.tr7zw.entityculling.versionless;

public class Config {
    public boolean skipBlockEntityCulling = false;
}
