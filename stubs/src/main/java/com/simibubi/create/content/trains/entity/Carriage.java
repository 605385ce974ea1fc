// Stand-in for Create's Carriage: one carriage of a train, on its bogeys. A carriage can be in
// several dimensions at once (crossing a portal): for each it keeps a record with the entity that
// shows it there and, while it crosses, the graph node it passes the portal at (its pivot).
package com.simibubi.create.content.trains.entity;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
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

        /** Create works out here which riders this copy carries; the stand-in keeps riders where they sit. */
        public void updatePassengerLoadout() {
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
