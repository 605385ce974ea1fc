// Stand-in for EntityCulling's Cullable: what the mod adds to entities and block entities, a
// culled flag and a time-out during which the thing counts as visible.
package dev.tr7zw.entityculling.access;

public interface Cullable {
    void setTimeout();

    boolean isForcedVisible();

    void setCulled(boolean culled);

    boolean isCulled();
}
