// Stand-in for Iris's PatchShaderType: the stages of a program.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType { VERTEX, GEOMETRY, TESS_CONTROL, TESS_EVAL, FRAGMENT }
