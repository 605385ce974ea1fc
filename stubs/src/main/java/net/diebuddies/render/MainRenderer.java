// Stand-in for Physics Mod's MainRenderer: draws the physics objects (blocks, ragdolls) into the
// frame; it draws nothing and keeps how many times it drew.
package net.diebuddies.render;

public class MainRenderer {
    private int draws;

    public void render() {
        draws++;
    }

    public void renderAll() {
        draws++;
    }

    public int draws() {
        return draws;
    }
}
