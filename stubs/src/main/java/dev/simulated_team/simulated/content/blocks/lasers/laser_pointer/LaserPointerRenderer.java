// Stand-in for Simulated's LaserPointerRenderer: the laser pointer's beam, in the colour set on it.
package dev.simulated_team.simulated.content.blocks.lasers.laser_pointer;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector4f;

public class LaserPointerRenderer extends AbstractLaserRenderer<AbstractLaserBlockEntity> {
    private final Vector4f colors;

    public LaserPointerRenderer(Vector4f colors) {
        this.colors = colors;
    }

    @Override
    public Vector4f getColors(BlockEntity blockEntity, float partialTick) {
        return new Vector4f(colors);
    }
}
