// Stand-in for Sable's SubLevelRenderData: what a client builds to draw a ship's plot. Building it
// draws nothing.
package dev.ryanhcode.sable.sublevel.render;

public class SubLevelRenderData {
    public void rebuild() {
    }
}
