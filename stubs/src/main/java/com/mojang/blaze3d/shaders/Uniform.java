// Stand-in for Blaze3D's Uniform: a shader program's uniform; it keeps the values set on it, and
// uploading sends them nowhere.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    public void upload() {
    }
}
