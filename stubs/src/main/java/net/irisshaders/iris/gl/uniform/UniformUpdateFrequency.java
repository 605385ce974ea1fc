// Stand-in for Iris's UniformUpdateFrequency.
package net.irisshaders.iris.gl.uniform;

public enum UniformUpdateFrequency { ONCE, PER_TICK, PER_FRAME, CUSTOM }
