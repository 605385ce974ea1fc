// Stand-in for Create's ControlledContraptionEntity: the moving blocks a bearing, piston or pulley
// turns or moves: the controller's position (saved relative to the entity), the axis and angle it
// turns about.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<ControlledContraptionEntity> TYPE = EntityType.Builder.<ControlledContraptionEntity>of(ControlledContraptionEntity::new, MobCategory.MISC)
        .sized(1.0F, 1.0F).build("create:contraption");

    @Nullable
    protected BlockPos controllerPos;
    @Nullable
    protected Direction.Axis rotationAxis;
    protected float prevAngle;
    protected float angle;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setControllerPos(BlockPos controllerPos) {
        this.controllerPos = controllerPos;
    }

    @Nullable
    public Direction.Axis getRotationAxis() {
        return rotationAxis;
    }

    public void setRotationAxis(Direction.Axis rotationAxis) {
        this.rotationAxis = rotationAxis;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /** The box of the blocks it moves, each at its local position from the entity's position; its own size when it holds none. */
    @Override
    protected AABB makeBoundingBox() {
        AABB box = null;
        for (BlockPos local : contraption == null ? java.util.Set.<BlockPos>of() : contraption.getBlocks().keySet()) {
            AABB block = new AABB(local).move(position());
            box = box == null ? block : box.minmax(block);
        }
        return box == null ? super.makeBoundingBox() : box;
    }

    /** How far a point of the blocks touching the given world point moved this tick: the entity's own move. */
    public Vec3 getContactPointMotion(Vec3 globalContactPoint) {
        return position().subtract(xo, yo, zo);
    }

    @Override
    protected void writeAdditional(CompoundTag tag, HolderLookup.Provider registries, boolean spawnPacket) {
        super.writeAdditional(tag, registries, spawnPacket);
        if (controllerPos != null) {
            tag.put("ControllerRelative", NbtUtils.writeBlockPos(controllerPos.subtract(blockPosition())));
        }
        if (rotationAxis != null) {
            tag.putInt("Axis", rotationAxis.ordinal());
        }
        tag.putFloat("Angle", angle);
    }

    @Override
    protected void readAdditional(CompoundTag tag, boolean spawnPacket) {
        super.readAdditional(tag, spawnPacket);
        if (tag.contains("ControllerRelative")) {
            NbtUtils.readBlockPos(tag, "ControllerRelative").ifPresent(rel -> controllerPos = rel.offset(blockPosition()));
        }
        if (tag.contains("Axis")) {
            rotationAxis = Direction.Axis.values()[tag.getInt("Axis")];
        }
        angle = prevAngle = tag.getFloat("Angle");
    }
}
