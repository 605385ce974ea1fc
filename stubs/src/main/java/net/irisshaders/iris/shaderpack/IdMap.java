// Stand-in for Iris's IdMap: a pack's block and entity ids.
package net.irisshaders.iris.shaderpack;

public class IdMap {
}
