// Stand-in for Iris's FrameUpdateNotifier.
package net.irisshaders.iris.uniforms;

public class FrameUpdateNotifier {
}
