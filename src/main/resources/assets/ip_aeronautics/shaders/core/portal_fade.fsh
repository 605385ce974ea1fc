#version 150

uniform sampler2D DiffuseSampler;
uniform float FadeAlpha;

in vec2 texCoord;

out vec4 fragColor;

// The saved backdrop over the portal, at the fade's alpha.
void main() {
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb, FadeAlpha);
}
