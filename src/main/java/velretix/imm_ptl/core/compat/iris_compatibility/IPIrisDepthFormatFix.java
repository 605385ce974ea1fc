/*
 * Redefines the storage of the deferred target's depth texture so that it takes the main target's
 * internal format, which lets depth be blitted between the two. It reads both formats through
 * glGetTexLevelParameteri and converts only when both are packed depth+stencil formats that
 * differ. Around that, it saves and restores the 2D texture and pixel-unpack buffer bindings it
 * disturbs, and each outcome is logged once.
 */
package velretix.imm_ptl.core.compat.iris_compatibility;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.slf4j.Logger;

/**
 * Redefines the deferred target's depth texture with the main target's internal format, so that
 * depth can be blitted between them. Only converts when both are packed depth+stencil formats.
 */
public final class IPIrisDepthFormatFix {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * OpenGL enum values are declared here because the imported GL11 and GL15 classes do not
     * provide them.
     */
    private static final int GL_TEXTURE_INTERNAL_FORMAT = 0x1003;
    private static final int GL_DEPTH24_STENCIL8 = 0x88F0;
    private static final int GL_DEPTH32F_STENCIL8 = 0x8CAD;
    private static final int GL_DEPTH_STENCIL = 0x84F9;
    private static final int GL_UNSIGNED_INT_24_8 = 0x84FA;
    private static final int GL_FLOAT_32_UNSIGNED_INT_24_8_REV = 0x8DAD;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
    private static final int GL_PIXEL_UNPACK_BUFFER_BINDING = 0x88EF;
    
    // Each message is logged only once
    private static boolean loggedSuccess = false;
    /**
     * Shared by both give-up paths, so only the first kind of give-up seen is ever logged.
     */
    private static boolean loggedGiveUp = false;
    
    private IPIrisDepthFormatFix() {
    }
    
    public static void matchDeferredDepthFormat(RenderTarget mainTarget, RenderTarget deferredTarget) {
        if (mainTarget == null || deferredTarget == null) {
            return;
        }
        int deferredDepthTex = deferredTarget.getDepthTextureId();
        int mainDepthTex = mainTarget.getDepthTextureId();
        // Zero or negative IDs mean the target has no depth texture to read or redefine.
        if (deferredDepthTex <= 0 || mainDepthTex <= 0) {
            return;
        }
        int width = deferredTarget.viewWidth;
        int height = deferredTarget.viewHeight;
        if (width <= 0 || height <= 0) {
            return;
        }
        
        // Bindings restored afterwards
        int previousTexture = 0;
        int previousUnpackBuffer = 0;
        try {
            // Read before getInternalFormat, because that call rebinds the 2D texture.
            previousTexture = GL11.glGetInteger(GL_TEXTURE_BINDING_2D);
            previousUnpackBuffer = GL11.glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
            
            int mainFormat = getInternalFormat(mainDepthTex);
            int deferredFormat = getInternalFormat(deferredDepthTex);
            // Returning here still runs the finally block, which restores the binding that
            // getInternalFormat changed.
            if (mainFormat == deferredFormat) {
                return;
            }
            if (!isPackedDepthStencil(mainFormat) || !isPackedDepthStencil(deferredFormat)) {
                // Only packed depth+stencil formats are converted
                if (!loggedGiveUp) {
                    loggedGiveUp = true;
                    LOGGER.debug("[IPIrisDepthFix] not converting: main depth 0x{}, deferred depth 0x{} - need both to be packed depth+stencil",
                        Integer.toHexString(mainFormat), Integer.toHexString(deferredFormat));
                }
                return;
            }
            
            // upload image data would go to this buffer if the binding was not 0
            if (previousUnpackBuffer != 0) {
                GL15.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            }
            // Storage is redefined in place; the texture ID is kept
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, deferredDepthTex);
            // The pixel type has to suit the packed format: FLOAT_32_UNSIGNED_INT_24_8_REV for
            // DEPTH32F_STENCIL8, UNSIGNED_INT_24_8 for DEPTH24_STENCIL8. Null data allocates width
            // by height storage and leaves the previous depth contents undefined.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, mainFormat, width, height, 0,
                GL_DEPTH_STENCIL, mainFormat == GL_DEPTH32F_STENCIL8 ? GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL_UNSIGNED_INT_24_8, (ByteBuffer) null);
            // A non-zero result is logged, but the finally block still runs and no retry is made.
            int error = GL11.glGetError();
            if (error == GL11.GL_NO_ERROR) {
                if (!loggedSuccess) {
                    loggedSuccess = true;
                    LOGGER.debug("[IPIrisDepthFix] deferred framebuffer depth converted 0x{} -> 0x{} to match the main framebuffer; portal depth blit is now legal",
                        Integer.toHexString(deferredFormat), Integer.toHexString(mainFormat));
                }
            }
            else {
                if (!loggedGiveUp) {
                    loggedGiveUp = true;
                    LOGGER.debug("[IPIrisDepthFix] could not convert deferred depth texture to 0x{} (GL error 0x{})",
                        Integer.toHexString(mainFormat), Integer.toHexString(error));
                }
            }
        }
        catch (Throwable t) {
            // Bindings are restored below
        }
        finally {
            try {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
                // Rebinding is needed only when the buffer was unbound above; otherwise the
                // binding never changed.
                if (previousUnpackBuffer != 0) {
                    GL15.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
                }
            }
            catch (Throwable ignored) {
            }
        }
    }
    
    /**
     * Only the two packed formats are accepted, since one GL_DEPTH_STENCIL upload must describe
     * both source and target.
     */
    private static boolean isPackedDepthStencil(int internalFormat) {
        return internalFormat == GL_DEPTH24_STENCIL8 || internalFormat == GL_DEPTH32F_STENCIL8;
    }
    
    /**
     * Leaves textureId bound to GL_TEXTURE_2D; callers restore the previous binding themselves.
     */
    private static int getInternalFormat(int textureId) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        return GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
    }
}
