// Stand-in for Distant Horizons' GL shader program: its program id.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

public class GlShaderProgram {
    public final int id;

    public GlShaderProgram(int id) {
        this.id = id;
    }
}
