// Stand-in for Iris's PackDirectives: a pack's rendering directives.
package net.irisshaders.iris.shaderpack.properties;

public class PackDirectives {
}
