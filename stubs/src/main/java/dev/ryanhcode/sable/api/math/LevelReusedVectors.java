// Stand-in for Sable's LevelReusedVectors: scratch vectors a level lends its collision code, so a
// collide call makes no new ones for the points it moves into a ship's plot.
package dev.ryanhcode.sable.api.math;

import org.joml.Vector3d;

public class LevelReusedVectors {
    /** The entity's centre in a ship's plot, at the start of the move. */
    public final Vector3d start = new Vector3d();
    /** The entity's centre in a ship's plot, where the move would take it. */
    public final Vector3d end = new Vector3d();
}
