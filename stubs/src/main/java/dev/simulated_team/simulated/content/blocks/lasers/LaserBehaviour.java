// Stand-in for Simulated's LaserBehaviour: the beam a laser block casts, from its block's centre
// along its facing, as far as its range, while it is switched on.
package dev.simulated_team.simulated.content.blocks.lasers;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class LaserBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<LaserBehaviour> TYPE = new BehaviourType<>("laser");

    private final Direction facing;
    private final float range;
    private boolean casting = true;

    public LaserBehaviour(SmartBlockEntity blockEntity, Direction facing, float range) {
        super(blockEntity);
        this.facing = facing;
        this.range = range;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** Casts the beam (the stand-in keeps no block hit: the beam runs its whole range). */
    @Override
    public void tick() {
    }

    public boolean shouldCast() {
        return casting;
    }

    public void setCasting(boolean casting) {
        this.casting = casting;
    }

    public float getRange() {
        return range;
    }

    public Direction getFacing() {
        return facing;
    }

    /** Where the beam starts: the block's centre. */
    public Vec3 getStart() {
        return Vec3.atCenterOf(getPos());
    }
}
