// Stand-in for the GLSL processor's GlslTree: a parsed shader, its top-level nodes in order.
package io.github.ocelot.glslprocessor.api.node;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

public class GlslTree {
    private final GlslNodeList body;

    public GlslTree(GlslNodeList body) {
        this.body = body;
    }

    public GlslNodeList getBody() {
        return body;
    }

    public Stream<GlslFunctionNode> functions() {
        return body.stream().filter(GlslFunctionNode.class::isInstance).map(GlslFunctionNode.class::cast);
    }

    public Optional<GlslFunctionNode> mainFunction() {
        return functions().filter(function -> function.getName().equals("main")).findFirst();
    }

    /**
     * This stub only joins each node's kept text with newlines and adds a final newline, whereas
     * the library writes the source anew from its node tree.
     */
    public String toSourceString() {
        return body.stream().map(GlslNode::getSourceString).collect(Collectors.joining("\n", "", "\n"));
    }
}
