// Stand-in for the ragdoll mod's part block entity: one body part of a ragdoll, with its identity
// (owner, limb, severed). The part block (RagdollPartBlock) makes one, a torso unless set otherwise.
package dev.leo.sableplayerragdoll.block.entity;

import java.util.UUID;

import dev.leo.sableplayerragdoll.physics.RagdollOwnedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class RagdollPartBlockEntity extends BlockEntity implements RagdollOwnedBlock {
    public static final BlockEntityType<RagdollPartBlockEntity> TYPE = new BlockEntityType<>("sable_player_ragdoll:ragdoll_part");

    private BodyPart bodyPart = BodyPart.TORSO;
    private RagdollOwnedBlock.Identity identity = new RagdollOwnedBlock.Identity(null, null, false);

    public enum BodyPart implements StringRepresentable {
        HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public RagdollPartBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public BodyPart bodyPart() {
        return bodyPart;
    }

    /** Makes this the given part of the owner's ragdoll. */
    public void setPart(BodyPart part, @Nullable UUID owner, @Nullable UUID limb) {
        bodyPart = part;
        identity = new RagdollOwnedBlock.Identity(owner, limb, false);
    }

    @Override
    public RagdollOwnedBlock.Identity ragdollIdentity() {
        return identity;
    }
}
