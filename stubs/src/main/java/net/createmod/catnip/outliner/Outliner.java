// Stand-in for Catnip's Outliner: the client's outline boxes and lines; its outline drawing is
// plain (the stand-in holds no outlines and draws nothing).
package net.createmod.catnip.outliner;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.world.phys.Vec3;

public class Outliner {
    public void renderOutlines(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float partialTick) {
    }
}
