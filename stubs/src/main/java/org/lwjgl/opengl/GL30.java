// Stand-in for LWJGL's GL30: framebuffers (names, bindings, attachments; a blit copies nothing),
// vertex array names, indexed buffer bindings, clip distances and unsigned uniforms (see GL11).
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.List;

public class GL30 extends GL20 {
    public static final int GL_CLIP_DISTANCE0 = 0x3000;
    public static final int GL_CLIP_DISTANCE1 = 0x3001;
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    public static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    public static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
    public static final int GL_DEPTH_ATTACHMENT = 0x8D00;
    public static final int GL_FRAMEBUFFER = 0x8D40;

    public static int glGenFramebuffers() {
        return newName();
    }

    /** GL_FRAMEBUFFER binds it for both reading and drawing. */
    public static void glBindFramebuffer(int target, int framebuffer) {
        if (target != GL_DRAW_FRAMEBUFFER) {
            bind(GL_READ_FRAMEBUFFER, framebuffer);
        }
        if (target != GL_READ_FRAMEBUFFER) {
            bind(GL_DRAW_FRAMEBUFFER, framebuffer);
        }
    }

    public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        attachments.computeIfAbsent(bound(target == GL_READ_FRAMEBUFFER ? target : GL_DRAW_FRAMEBUFFER),
            fb -> new HashMap<>()).put(attachment, texture);
    }

    /** The default framebuffer, or one with an attachment, is complete; else one is missing (0x8CD7). */
    public static int glCheckFramebufferStatus(int target) {
        int framebuffer = bound(target == GL_READ_FRAMEBUFFER ? target : GL_DRAW_FRAMEBUFFER);
        return framebuffer == 0 || !attachments.getOrDefault(framebuffer, java.util.Map.of()).isEmpty()
            ? GL_FRAMEBUFFER_COMPLETE : 0x8CD7;
    }

    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                         int dstX1, int dstY1, int mask, int filter) {
    }

    public static void glGenVertexArrays(int[] arrays) {
        glGenBuffers(arrays);
    }

    /** Binds the buffer to the indexed point and to the target. */
    public static void glBindBufferBase(int target, int index, int buffer) {
        indexedBindings.put(List.of(target, index), buffer);
        glBindBuffer(target, buffer);
    }

    public static void glUniform1uiv(int location, int[] value) {
        uniforms.put(location, value.clone());
    }
}
