// Stand-in for the GLSL processor's GlslFunctionNode: a function definition, its header and the
// statements of its body.
package io.github.ocelot.glslprocessor.api.node.function;

import java.util.stream.Collectors;

import io.github.ocelot.glslprocessor.api.node.GlslNode;
import io.github.ocelot.glslprocessor.api.node.GlslNodeList;

public class GlslFunctionNode implements GlslNode {
    private final String header;
    private final GlslNodeList body;

    public GlslFunctionNode(String header, GlslNodeList body) {
        this.header = header;
        this.body = body;
    }

    /** The function's name: the word before the parameter list. */
    public String getName() {
        int parameters = header.indexOf('(');
        String beforeParameters = header.substring(0, parameters < 0 ? header.length() : parameters).strip();
        return beforeParameters.substring(beforeParameters.lastIndexOf(' ') + 1);
    }

    public GlslNodeList getBody() {
        return body;
    }

    @Override
    public String getSourceString() {
        return header + " {\n" + body.stream().map(node -> "    " + node.getSourceString())
            .collect(Collectors.joining("\n")) + (body.isEmpty() ? "" : "\n") + "}";
    }
}
