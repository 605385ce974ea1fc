#version 150

uniform sampler2D IPMainDepth;
uniform sampler2D IPPreTranslucentDepth;
uniform sampler2D IPBeforeHandDepth;

in vec2 texCoord;

out vec4 fragColor;

// The nearer of the main depth and the layer's opaque depth, but the main depth where the hand
// was drawn over it.
void main() {
    float main = texture(IPMainDepth, texCoord).r;
    float opaque = texture(IPPreTranslucentDepth, texCoord).r;
    float hand = texture(IPBeforeHandDepth, texCoord).r;
    gl_FragDepth = main < hand ? main : min(main, opaque);
    fragColor = vec4(0.0);
}
