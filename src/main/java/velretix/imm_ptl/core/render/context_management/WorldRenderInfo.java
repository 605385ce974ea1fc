/*
 * One nested world render (a portal view or a feed): the world, camera and render options it is
 * drawn with. Renders push one before drawing and pop it after.
 */
package velretix.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class WorldRenderInfo {
    /**
     * Used as a stack: push and peek both work at the head, so the head is always the innermost
     * nested render; ArrayDeque rejects null, so pushing null throws.
     */
    private static final Deque<WorldRenderInfo> STACK = new ArrayDeque<>();

    public final ClientLevel world;
    public final Vec3 cameraPos;
    @Nullable
    public final Matrix4f cameraTransformation;
    public final boolean overwriteCameraTransformation;
    @Nullable
    public final UUID description;
    public final int renderDistance;
    public final boolean doRenderHand;
    public final boolean enableViewBobbing;

    /**
     * Copies each builder field; the Matrix4f is the same object the builder was given, not a
     * copy, so changing it later changes this info.
     */
    private WorldRenderInfo(Builder builder) {
        world = builder.world;
        cameraPos = builder.cameraPos;
        cameraTransformation = builder.cameraTransformation;
        overwriteCameraTransformation = builder.overwriteCameraTransformation;
        description = builder.description;
        renderDistance = builder.renderDistance;
        doRenderHand = builder.doRenderHand;
        enableViewBobbing = builder.enableViewBobbing;
    }

    /** Whether a nested world render is in progress. */
    public static boolean isRendering() {
        return !STACK.isEmpty();
    }

    @Nullable
    public static WorldRenderInfo getCurrent() {
        // Null when no nested render is in progress, since peek on an empty deque returns null.
        return STACK.peek();
    }

    /** Moves the camera to the current nested view. */
    public static void adjustCameraPos(Camera camera) {
        // Outside any nested render the camera is left where it is.
        WorldRenderInfo info = STACK.peek();
        if (info != null) {
            camera.setPosition(info.cameraPos);
        }
    }

    /**
     * Each push needs a matching popRenderInfo; the portal renderer pops in a finally block so
     * that a failing pass does not leave its info as the current one.
     */
    public static void pushRenderInfo(WorldRenderInfo info) {
        STACK.push(info);
    }

    /**
     * Removes the innermost info; ArrayDeque.pop throws NoSuchElementException when no info was
     * pushed.
     */
    public static void popRenderInfo() {
        STACK.pop();
    }

    /**
     * Defaults for unset fields: camera at Vec3.ZERO, overwriting the camera transformation, view
     * bobbing on, hand off and render distance 0.
     */
    public static final class Builder {
        /**
         * Stays null unless setWorld is called, since build does not check it.
         */
        private ClientLevel world;
        private Vec3 cameraPos = Vec3.ZERO;
        @Nullable
        private Matrix4f cameraTransformation;
        private boolean overwriteCameraTransformation = true;
        @Nullable
        private UUID description;
        private int renderDistance;
        private boolean doRenderHand;
        private boolean enableViewBobbing = true;

        public Builder setWorld(ClientLevel world) {
            this.world = world;
            return this;
        }

        public Builder setCameraPos(Vec3 cameraPos) {
            this.cameraPos = cameraPos;
            return this;
        }

        public Builder setCameraTransformation(@Nullable Matrix4f cameraTransformation) {
            this.cameraTransformation = cameraTransformation;
            return this;
        }

        public Builder setOverwriteCameraTransformation(boolean overwrite) {
            this.overwriteCameraTransformation = overwrite;
            return this;
        }

        public Builder setDescription(@Nullable UUID description) {
            this.description = description;
            return this;
        }

        public Builder setRenderDistance(int renderDistance) {
            this.renderDistance = renderDistance;
            return this;
        }

        public Builder setDoRenderHand(boolean doRenderHand) {
            this.doRenderHand = doRenderHand;
            return this;
        }

        public Builder setEnableViewBobbing(boolean enableViewBobbing) {
            this.enableViewBobbing = enableViewBobbing;
            return this;
        }

        /**
         * Builds with whatever has been set; one builder can be reused, and later setter calls do
         * not change infos already built.
         */
        public WorldRenderInfo build() {
            return new WorldRenderInfo(this);
        }
    }
}
