// Stand-in for Iris's SystemTimeUniforms: the frame counter, moved on at each frame.
package net.irisshaders.iris.uniforms;

public final class SystemTimeUniforms {
    public static final FrameCounter COUNTER = new FrameCounter();

    private SystemTimeUniforms() {
    }

    public static final class FrameCounter {
        private int frame;

        public int getAsInt() {
            return frame;
        }

        public void beginFrame() {
            frame++;
        }
    }
}
