// Stand-in for the GLSL processor's GlslNodeList: the nodes of a shader's top level or of a
// function body, in order.
package io.github.ocelot.glslprocessor.api.node;

import java.util.ArrayList;
import java.util.Collection;

import io.github.ocelot.glslprocessor.api.GlslInjectionPoint;
import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

public class GlslNodeList extends ArrayList<GlslNode> {
    /** Inserts the nodes at the injection point. */
    public boolean addAll(GlslInjectionPoint point, Collection<? extends GlslNode> nodes) {
        int index = size();
        for (int i = 0; i < size(); i++) {
            if (get(i) instanceof GlslFunctionNode function && function.getName().equals("main")) {
                index = i;
                break;
            }
        }
        return addAll(index, nodes);
    }
}
