// Stand-in for Iris's transform Parameters.
package net.irisshaders.iris.pipeline.transform.parameter;

public class Parameters {
}
