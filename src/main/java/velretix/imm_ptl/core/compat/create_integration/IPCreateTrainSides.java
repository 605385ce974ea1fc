/*
 * Lets a carriage stand twice in one dimension, on both sides of a portal that leads back into the
 * same dimension: Create keeps one record per dimension key for a carriage, so each side of such a
 * portal gets a key of its own, a "face key" (ip_aeronautics:face/<namespace>/<path>/<portal id>,
 * after the portal whose front the side lies on). Everywhere else a side's key is its dimension.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.portal.Portal;

public final class IPCreateTrainSides {
    private static final String FACE = "face/";
    /** How far from a same-dimension portal a carriage or wheel still counts as on one of its sides. */
    private static final int RADIUS = 48;

    private IPCreateTrainSides() {
    }

    /** The key this copy of the carriage is recorded under; never null. */
    public static ResourceKey<Level> keyOf(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        if (carriage != null) {
            for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : records(carriage).entrySet()) {
                if (entry.getValue() != null && entry.getValue().entity.get() == entity) {
                    return entry.getKey();
                }
            }
        }
        ResourceKey<Level> dimension = entity.level().dimension();
        ResourceKey<Level> face = faceKeyNear(dimension, entity.position(), RADIUS);
        return face != null ? face : dimension;
    }

    /** The side key the wheel point is on, or null while it stands on no graph node. */
    @Nullable
    public static ResourceKey<Level> pointKey(Carriage carriage, TravellingPoint point) {
        if (point.node1 == null || point.node1.getLocation().dimension == null) {
            return null;
        }
        ResourceKey<Level> dimension = point.node1.getLocation().dimension;
        if (!IPCreatePortalEdges.any() || point.edge == null) {
            return dimension;
        }
        ResourceKey<Level> face = faceKeyNear(dimension, point.getPosition(carriage.train.graph), RADIUS);
        return face != null ? face : dimension;
    }

    /** The side key of a bogey in the dimension, after its leading wheel; null when unknown. */
    @Nullable
    public static ResourceKey<Level> bogeySide(CarriageBogey bogey, ResourceKey<Level> dimension) {
        ResourceKey<Level> leading = pointKey(bogey.carriage, bogey.leading());
        return leading != null && realDimension(leading).equals(dimension) ? leading : null;
    }

    @Nullable
    public static Carriage.DimensionalCarriageEntity existingRecordOf(Carriage carriage, CarriageContraptionEntity entity) {
        return records(carriage).get(keyOf(entity));
    }

    /**
     * The face key of the side of a same-dimension portal the position lies on, after the nearest
     * such portal within the radius whose front holds the position; null when there is none.
     */
    @Nullable
    public static ResourceKey<Level> faceKeyNear(ResourceKey<Level> dimension, Vec3 pos, int radius) {
        Level level = levelOf(dimension);
        if (level == null) {
            return null;
        }
        Portal nearest = null;
        double best = Double.MAX_VALUE;
        for (Portal portal : IPPortalLookup.touching(level, AABB.ofSize(pos, 2 * radius, 2 * radius, 2 * radius),
            p -> p.isTeleportable() && dimension.equals(p.getDestDim()))) {
            double distance = portal.getDistanceToPlane(pos);
            double away = portal.getOriginPos().distanceToSqr(pos);
            if (distance >= 0 && away < best) {
                nearest = portal;
                best = away;
            }
        }
        if (nearest == null) {
            return null;
        }
        ResourceLocation location = dimension.location();
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("ip_aeronautics",
            FACE + location.getNamespace() + "/" + location.getPath() + "/" + nearest.getUUID()));
    }

    /** The dimension behind a key: the key itself unless it is a face key. */
    public static ResourceKey<Level> realDimension(ResourceKey<Level> key) {
        ResourceLocation location = key.location();
        if (!location.getNamespace().equals("ip_aeronautics") || !location.getPath().startsWith(FACE)) {
            return key;
        }
        String[] parts = location.getPath().substring(FACE.length()).split("/");
        String path = String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length - 1));
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(parts[0], path));
    }

    private static Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> records(Carriage carriage) {
        return ((IPCarriageAccessor) carriage).ip_getEntities();
    }

    @Nullable
    private static Level levelOf(ResourceKey<Level> dimension) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.getLevel(dimension);
        }
        Level client = Minecraft.getInstance().level;
        return client != null && client.dimension().equals(dimension) ? client : null;
    }
}
