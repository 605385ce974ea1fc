// Stand-in for the GLSL processor's GlslParser: splits a shader into its top-level nodes
// (preprocessor lines, declarations ended by ';', function definitions) and each function body
// into statements (ended by ';' or by a closed block). Comments are dropped.
package io.github.ocelot.glslprocessor.api;

import io.github.ocelot.glslprocessor.api.node.GlslNode;
import io.github.ocelot.glslprocessor.api.node.GlslNodeList;
import io.github.ocelot.glslprocessor.api.node.GlslTree;
import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

public final class GlslParser {
    private GlslParser() {
    }

    /**
     * This stub keeps each declaration and statement as its raw text, split only at ';' and
     * braces, whereas the library parses GLSL into typed nodes for expressions, types and
     * declarations.
     */
    public static GlslTree parse(String source) throws GlslSyntaxException {
        String text = source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", "");
        GlslNodeList body = new GlslNodeList();
        int i = 0;
        while (true) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= text.length()) {
                return new GlslTree(body);
            }
            if (text.charAt(i) == '#') {
                int end = text.indexOf('\n', i);
                end = end < 0 ? text.length() : end;
                body.add(GlslNode.of(text.substring(i, end).strip()));
                i = end;
                continue;
            }
            int end = i;
            while (end < text.length() && text.charAt(end) != ';' && text.charAt(end) != '{') {
                end++;
            }
            if (end >= text.length()) {
                throw new GlslSyntaxException("unterminated declaration: " + text.substring(i).strip());
            }
            if (text.charAt(end) == ';') {
                body.add(GlslNode.of(text.substring(i, end + 1).strip()));
                i = end + 1;
            } else {
                GlslNodeList statements = new GlslNodeList();
                String header = text.substring(i, end).strip();
                i = statements(text, end + 1, statements);
                body.add(new GlslFunctionNode(header, statements));
            }
        }
    }

    /** Reads statements up to the '}' that closes the body; returns the index after it. */
    private static int statements(String text, int from, GlslNodeList out) throws GlslSyntaxException {
        int depth = 0;
        int start = from;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0) {
                    String rest = text.substring(start, i).strip();
                    if (!rest.isEmpty()) {
                        throw new GlslSyntaxException("unterminated statement: " + rest);
                    }
                    return i + 1;
                }
                depth--;
                if (depth == 0) {
                    out.add(GlslNode.of(text.substring(start, i + 1).strip()));
                    start = i + 1;
                }
            } else if (c == ';' && depth == 0) {
                out.add(GlslNode.of(text.substring(start, i + 1).strip()));
                start = i + 1;
            }
        }
        throw new GlslSyntaxException("unclosed function body");
    }
}
