// Stand-in for Iris's ProgramSet: the programs of a pack for one dimension.
package net.irisshaders.iris.shaderpack.programs;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public record ProgramSet(ShaderPack pack, NamespacedId dimension) {
}
