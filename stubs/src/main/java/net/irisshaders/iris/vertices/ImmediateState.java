// Stand-in for Iris's ImmediateState: whether the level is being drawn now.
package net.irisshaders.iris.vertices;

public class ImmediateState {
    public static boolean isRenderingLevel = false;
}
