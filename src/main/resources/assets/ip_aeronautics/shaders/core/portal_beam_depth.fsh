#version 150

uniform sampler2D IPMainDepth;
uniform sampler2D IPBeforeBeamsDepth;

out vec4 fragColor;

// A beam fragment keeps its depth where it is nearer than what was drawn before the beams.
void main() {
    vec2 uv = gl_FragCoord.xy / vec2(textureSize(IPMainDepth, 0));
    float before = texture(IPBeforeBeamsDepth, uv).r;
    gl_FragDepth = min(gl_FragCoord.z, min(before, texture(IPMainDepth, uv).r));
    fragColor = vec4(0.0);
}
