// Stand-in for Sable's entry class: only HELPER, whose look-ups go over the ships the level's
// container holds (ActiveSableCompanion).
package dev.ryanhcode.sable;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
