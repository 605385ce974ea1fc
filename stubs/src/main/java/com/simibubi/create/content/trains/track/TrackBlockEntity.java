// Stand-in for Create's TrackBlockEntity: a track's extra state; for a portal track, the track it is
// bound to on the other side of the portal (dimension and position), which runs straight again
// when this one goes.
package com.simibubi.create.content.trains.track;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Create's track block entity, which also keeps the curved connections to other tracks,
 * this stub keeps only the portal binding.
 */
public class TrackBlockEntity extends SmartBlockEntity {
    public static final BlockEntityType<TrackBlockEntity> TYPE = new BlockEntityType<>("create:track");

    @Nullable
    public Pair<ResourceKey<Level>, BlockPos> boundLocation;

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void bind(ResourceKey<Level> boundDimension, BlockPos boundLocation) {
        this.boundLocation = Pair.of(boundDimension, boundLocation.immutable());
        setChanged();
        // In this stub sendData only counts a packet; Create's sends the block entity's data to
        // the clients.
        sendData();
    }

    /** A bound track that goes takes the portal shape off the track it was bound to. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        if (boundLocation != null && level instanceof ServerLevel server && server.getServer() != null) {
            ServerLevel other = server.getServer().getLevel(boundLocation.getFirst());
            if (other != null && other.isLoaded(boundLocation.getSecond())) {
                removeFromPartner(other, boundLocation.getSecond());
            }
        }
    }

    /** The partner runs straight again. */
    protected void removeFromPartner(ServerLevel partnerLevel, BlockPos partnerPos) {
        BlockState state = partnerLevel.getBlockState(partnerPos);
        if (state.getBlock() instanceof TrackBlock && state.getValue(TrackBlock.SHAPE).isPortal()) {
            boolean alongX = state.getValue(TrackBlock.SHAPE).getAxes().get(0).x != 0;
            partnerLevel.setBlock(partnerPos, state.setValue(TrackBlock.SHAPE, alongX ? TrackShape.XO : TrackShape.ZO), 3);
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (boundLocation != null) {
            tag.putString("BoundDimension", boundLocation.getFirst().location().toString());
            tag.put("BoundLocation", NbtUtils.writeBlockPos(boundLocation.getSecond()));
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        boundLocation = NbtUtils.readBlockPos(tag, "BoundLocation")
            .map(pos -> Pair.of(ResourceKey.<Level>create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("BoundDimension"))), pos))
            .orElse(null);
    }
}
