// Stand-in for Create's Carriage: one carriage of a train, on its bogeys. A carriage can be in
// several dimensions at once (crossing a portal): for each it keeps a record with the entity that
// shows it there and, while it crosses, the graph node it passes the portal at (its pivot), and the
// riders that copy carries.
package com.simibubi.create.content.trains.entity;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Carriage {
    public Train train;
    public int id;
    public Couple<CarriageBogey> bogeys;
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new LinkedHashMap<>();

    public Carriage(Train train, int id, CarriageBogey first, @Nullable CarriageBogey second) {
        this.train = train;
        this.id = id;
        this.bogeys = Couple.create(first, second);
        first.carriage = this;
        if (second != null) {
            second.carriage = this;
        }
        train.carriages.add(this);
    }

    /** The record for the level's dimension, made when missing. */
    public DimensionalCarriageEntity getDimensional(Level level) {
        return entities.computeIfAbsent(level.dimension(), k -> new DimensionalCarriageEntity());
    }

    /** The carriage as it stands in one dimension. */
    public class DimensionalCarriageEntity {
        public WeakReference<CarriageContraptionEntity> entity = new WeakReference<>(null);
        @Nullable
        public TrackNodeLocation pivot;
        public Couple<Vec3> rotationAnchors = Couple.create(null, null);
        /** Where the entity stands, once its points are placed, and where it is cut at a portal. */
        @Nullable
        public Vec3 positionAnchor;
        public boolean pointsInitialised;
        @Nullable
        public Vec3 cutoff;

        /**
         * Which riders this copy carries: one whose seat lies past its portal cutoff gets off and goes to
         * the copy in another dimension; one in this dimension whose seat is on this copy sits down.
         */
        public void updatePassengerLoadout() {
            CarriageContraptionEntity shown = entity.get();
            if (shown == null || !(shown.level() instanceof ServerLevel level) || !(shown.getContraption() instanceof CarriageContraption contraption)) {
                return;
            }
            for (Map.Entry<UUID, Integer> seated : List.copyOf(contraption.getSeatMapping().entrySet())) {
                ServerPlayer rider = level.getServer().getPlayerList().getPlayer(seated.getKey());
                if (rider == null) {
                    continue;
                }
                if (!shown.isLocalCoordWithin(contraption.getSeats().get(seated.getValue()), contraption.portalCutoffMin, contraption.portalCutoffMax)) {
                    if (shown.hasPassenger(rider)) {
                        entities.entrySet().stream().filter(other -> other.getValue() != this && other.getValue().entity.get() != null).findFirst()
                            .ifPresent(other -> dismountPlayer(level.getServer().getLevel(other.getKey()), rider, seated.getValue(), true));
                    }
                } else if (rider.level() == level && rider.getVehicle() == null) {
                    shown.addSittingPassenger(rider, seated.getValue());
                }
            }
        }

        /** The rider gets off this copy; captured, they are teleported onto their seat on the copy in the level. */
        public void dismountPlayer(ServerLevel level, ServerPlayer player, Integer seat, boolean capture) {
            CarriageContraptionEntity here = entity.get();
            if (here != null && here.getContraption() != null) {
                here.getContraption().getSeatMapping().remove(player.getUUID());
            }
            player.stopRiding();
            CarriageContraptionEntity there = getDimensional(level).entity.get();
            if (capture && there != null && there.getContraption() != null) {
                there.getContraption().getSeatMapping().put(player.getUUID(), seat);
                Vec3 at = there.getPassengerPosition(player, 1);
                player.teleportTo(level, at.x, at.y, at.z, player.getYRot(), player.getXRot());
            }
        }

        /** Places the entity where the carriage stands here, headed from its back anchor to its front one; it may be drawn. */
        public void alignEntity(CarriageContraptionEntity shown) {
            Vec3 front = rotationAnchors.getFirst();
            Vec3 back = rotationAnchors.getSecond();
            if (positionAnchor == null || front == null || back == null) {
                return;
            }
            Vec3 along = front.subtract(back);
            shown.prevYaw = shown.yaw;
            shown.prevPitch = shown.pitch;
            shown.setPos(positionAnchor);
            shown.yaw = (float) Math.toDegrees(Math.atan2(along.z, along.x)) + 180;
            shown.pitch = (float) -Math.toDegrees(Math.atan2(along.y, Math.sqrt(along.x * along.x + along.z * along.z)));
            shown.validForRender = true;
        }

        public void attach(CarriageContraptionEntity shown) {
            entity = new WeakReference<>(shown);
            shown.setCarriage(Carriage.this);
        }
    }
}
