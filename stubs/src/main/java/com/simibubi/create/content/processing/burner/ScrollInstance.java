// Stand-in for Create's ScrollInstance: an instance whose texture scrolls (belts): its place, UV
// offset, scroll speed, sprite shift and light, kept; nothing is drawn.
package com.simibubi.create.content.processing.burner;

import dev.engine_room.flywheel.lib.instance.FlatLit;

import net.createmod.catnip.render.SpriteShiftEntry;

public class ScrollInstance implements FlatLit {
    public float x;
    public float y;
    public float z;
    public float offsetU;
    public float offsetV;
    public float speedU;
    public float speedV;
    public int light;
    public SpriteShiftEntry shift;
    private boolean deleted;
    private int changes;

    public ScrollInstance position(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public ScrollInstance offset(float u, float v) {
        offsetU = u;
        offsetV = v;
        return this;
    }

    public ScrollInstance speed(float u, float v) {
        speedU = u;
        speedV = v;
        return this;
    }

    public ScrollInstance setSpriteShift(SpriteShiftEntry shift) {
        this.shift = shift;
        return this;
    }

    @Override
    public ScrollInstance light(int packedLight) {
        light = packedLight;
        return this;
    }

    /**
     * This stub only counts calls, whereas Flywheel marks the instance to be uploaded again.
     */
    public void setChanged() {
        changes++;
    }

    /**
     * This stub only sets a flag, whereas Flywheel also frees the instance's slot in its
     * instancer.
     */
    @Override
    public void delete() {
        deleted = true;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }
}
