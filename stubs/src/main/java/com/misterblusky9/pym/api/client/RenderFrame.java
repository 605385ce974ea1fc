// Stand-in for Pym's RenderFrame: the view the client draws from, the main camera with the game
// renderer's projection; a ship may be visible when its world bounds meet that view.
package com.misterblusky9.pym.api.client;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class RenderFrame {
    private RenderFrame() {
    }

    public static boolean mayBeVisible(SubLevel ship) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Frustum view = new Frustum(new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf())),
            Minecraft.getInstance().gameRenderer.getProjectionMatrix());
        view.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        BoundingBox3dc box = ship.boundingBox();
        return view.isVisible(new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
    }
}
