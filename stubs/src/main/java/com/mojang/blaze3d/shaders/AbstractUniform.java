// Stand-in for Blaze3D's AbstractUniform: a shader uniform that keeps the values set on it.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/**
 * Unlike Blaze3D's AbstractUniform, whose set methods do nothing, this stub keeps the last values
 * or matrix set; the getters exist only here.
 */
public class AbstractUniform {
    private float[] values = new float[0];
    private Matrix4f matrix;

    public void set(float x) {
        values = new float[] {x};
    }

    public void set(float x, float y) {
        values = new float[] {x, y};
    }

    public void set(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    public void set(float x, float y, float z, float w) {
        values = new float[] {x, y, z, w};
    }

    public void set(Matrix4f matrix) {
        this.matrix = new Matrix4f(matrix);
    }

    public float[] getValues() {
        return values.clone();
    }

    public Matrix4f getMatrix() {
        return matrix;
    }
}
