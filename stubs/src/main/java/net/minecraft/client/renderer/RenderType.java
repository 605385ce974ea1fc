// Stand-in for Minecraft's RenderType: a named kind of geometry (the chunk layers and the ones the
// mod names), compared by identity.
package net.minecraft.client.renderer;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    public RenderType(String name) {
        super(name);
    }

    /** Draws the mesh with this type's state set up around it. */
    public void draw(com.mojang.blaze3d.vertex.MeshData mesh) {
        setupRenderState();
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }
}
