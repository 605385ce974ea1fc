// Stand-in for Sable's SubLevelRemovalReason: why a ship left its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** The ship is gone for good. */
    REMOVED,
    /** The ship's chunks unloaded; it is kept in the holding chunk map until it loads again. */
    UNLOADED
}
