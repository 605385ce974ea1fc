/*
 * Lets entities on a moving flat Create belt ride past either end into an adjoining portal cell,
 * then sends the non-player entities on the server through the portal they are pushed across.
 * carry works out the belt's movement vector and looks for a portal block beyond each end. carryIn
 * finds riders in a feet box at that end, lifts them to the belt surface and pushes them; on a
 * ship frame it does this in the frame's local space. The shared CARRIED_THROUGH map keeps an
 * entity from being teleported again for THROUGH_TICKS ticks.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.transport.BeltMovementHandler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFaces;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalFrame;
import velretix.imm_ptl.core.compat.portal_pieces.IPPortalShipFrames;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

public final class IPCreatePortalBeltRiders {
    
    // height of the belt surface within its block
    private static final double TOP = 13.0 / 16.0;
    // how far below and above the surface an entity's feet still count as riding
    private static final double BELOW = 0.5;
    private static final double ABOVE = 0.6;
    // how far past the portal cell's centre the riding box reaches when the belt runs into the portal
    private static final double PAST = 0.3;
    // ticks an entity is left alone after being carried through a portal
    private static final int THROUGH_TICKS = 10;
    // entities just sent through a portal, with the game time they were sent
    private static final Map<Entity, Long> CARRIED_THROUGH = new WeakHashMap<>();
    
    private IPCreatePortalBeltRiders() {
    }
    
    public static void carry(BeltBlockEntity controller) {
        Level level = controller.getLevel();
        BlockState state = controller.getBlockState();
        // A belt of fewer than two segments is skipped, so start and end are always different
        // blocks.
        if (level == null || controller.beltLength < 2) {
            return;
        }
        // A speed below 1 in size counts as stopped, and nothing is carried.
        if (Math.abs(controller.getSpeed()) < 1) {
            return;
        }
        // Only flat belts are handled: a missing SLOPE property or any sloped, vertical or
        // sideways belt returns early.
        if (!state.hasProperty(BeltBlock.SLOPE)
            || state.getValue(BeltBlock.SLOPE) != BeltSlope.HORIZONTAL
        ) {
            return;
        }
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Direction.Axis axis = facing.getAxis();
        // travel is the negative X or positive Z unit direction along the belt's axis; the signed
        // belt speed scales it, so movement points whichever way the belt actually runs.
        Direction travel = Direction.get(
            axis == Direction.Axis.X ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE,
            axis
        );
        Vec3 movement = Vec3.atLowerCornerOf(travel.getNormal()).scale(controller.getBeltMovementSpeed());
        
        // Each end is checked on its own: offset 0 looks out against facing, and offset beltLength
        // - 1 looks out along facing.
        for (boolean atEnd : new boolean[]{false, true}) {
            BlockPos end = BeltHelper.getPositionForOffset(controller, atEnd ? controller.beltLength - 1 : 0);
            Direction out = atEnd ? facing : facing.getOpposite();
            BlockPos cell = end.relative(out);
            if (!level.isLoaded(cell)) {
                continue;
            }
            // Entities are only carried when the block beyond the end faces a portal on the side
            // the belt comes from.
            if (!IPPortalFaces.facesPortalBlock(level.getBlockState(cell), out)) {
                continue;
            }
            // A frame is only looked up when SABLE is set; with no frame, everything below works
            // in world coordinates.
            carryIn(level, controller, cell, out, movement, IPPortalFaces.SABLE ? IPPortalShipFrames.frameAt(level, cell) : null);
        }
    }
    
    private static void carryIn(
        Level level, BeltBlockEntity controller,
        BlockPos cell, Direction out, Vec3 movement, @Nullable IPPortalFrame frame
    ) {
        Vec3 n = Vec3.atLowerCornerOf(out.getNormal());
        // face is the centre of the shared face between the belt's end block and the portal cell.
        Vec3 face = Vec3.atCenterOf(cell).subtract(n.scale(0.5));
        double top = cell.getY() + TOP;
        // intoPortal is true when the belt moves entities out of its end toward the portal, not
        // back onto the belt.
        boolean intoPortal = movement.dot(n) > 0;
        // From the face to the cell centre, plus PAST when running into the portal, then widened
        // to a full block across the belt; for out = EAST at cell (10,64,5) running in, X spans 10
        // to 10.8 and Z spans 5 to 6.
        AABB half = new AABB(face, Vec3.atCenterOf(cell).add(n.scale(intoPortal ? PAST : 0)))
            .inflate(out.getAxis() == Direction.Axis.X ? 0 : 0.5, 0, out.getAxis() == Direction.Axis.Z ? 0 : 0.5);
        // the box an entity's feet must be in to ride the belt past its end
        AABB feet = new AABB(half.minX, top - BELOW, half.minZ, half.maxX, top + ABOVE, half.maxZ);
        // on a ship frame the feet box is local, so search the world box around its turned corners
        AABB search = frame == null
            ? feet.inflate(1, 0, 1)
            : worldBounds(frame, feet.inflate(1));
        // up and push are turned into world directions so the rising test and the push follow a
        // tilted frame.
        Vec3 up = frame == null ? new Vec3(0, 1, 0) : frame.toWorldDirection(new Vec3(0, 1, 0)).normalize();
        Vec3 push = frame == null ? movement : frame.toWorldDirection(movement);
        for (Entity entity : level.getEntities((Entity) null, search, e -> rides(level, e))) {
            Vec3 pos = entity.position();
            Vec3 local = frame == null ? pos : frame.toLocal(pos);
            // rising is the entity's velocity along the belt's up direction; above 0.1 the entity
            // is treated as jumping and left alone.
            double rising = entity.getDeltaMovement().dot(up);
            if (!feet.contains(local) || rising > 0.1) {
                continue;
            }
            if (local.y < top) {
                // lift the entity onto the belt's surface
                Vec3 onSurface = new Vec3(local.x, top, local.z);
                // The lift is the world-space difference between the surface point and the current
                // position, so it also works when the frame is rotated.
                entity.move(MoverType.SELF, (frame == null ? onSurface : frame.toWorld(onSurface)).subtract(pos));
            }
            // cancel any motion downwards along the belt's up direction
            if (rising < 0) {
                entity.setDeltaMovement(entity.getDeltaMovement().subtract(up.scale(rising)));
            }
            // Clearing fallDistance and, further down, setting onGround keeps riders from taking
            // fall damage or being treated as airborne while held up over the gap.
            entity.fallDistance = 0;
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
                // Slowness level 2 for THROUGH_TICKS ticks, with no particles or icon, is given to
                // every carried mob, but never to players.
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, THROUGH_TICKS, 1, false, false));
            }
            // entities the belt already carries as passengers are moved by Create itself
            if (!(controller.passengers != null && controller.passengers.containsKey(entity))) {
                Vec3 eyeBefore = entity.getEyePosition();
                // The eye position before the push is kept so teleportIfCrossed can test whether
                // this push alone crossed a portal plane.
                entity.move(MoverType.SELF, push);
                teleportIfCrossed(level, entity, eyeBefore);
            }
            entity.setOnGround(true);
        }
    }
    
    // on the server, sends a non-player entity through the portal its eye has just crossed
    private static void teleportIfCrossed(Level level, Entity entity, Vec3 eyeBefore) {
        // Only the server teleports here, and never players; on the client nothing happens after
        // the push.
        if (!(level instanceof ServerLevel server) || entity instanceof Player) {
            return;
        }
        // An entity sent through within the last THROUGH_TICKS ticks is skipped, so a portal it
        // still touches on arrival does not send it back.
        if (justCarriedThrough(entity, level.getGameTime())) {
            return;
        }
        Vec3 eyeAfter = entity.getEyePosition();
        // The box around the eye's path is widened by 0.5 so that portals whose planes sit just
        // beside the path are still found.
        AABB path = new AABB(eyeBefore, eyeAfter).inflate(0.5);
        for (Portal portal : IPPortalLookup.touching(level, path, p -> p.isTeleportable() && !p.isRemoved())) {
            if (portal.canTeleportEntity(entity) && portal.isMovedThroughPortal(eyeBefore, eyeAfter)) {
                ServerTeleportationManager.of(server.getServer()).startTeleportingRegularEntity(portal, entity);
                // The first matching portal wins; the game time is stored for justCarriedThrough.
                CARRIED_THROUGH.put(entity, level.getGameTime());
                return;
            }
        }
    }
    
    // stale entries are dropped as they are looked up
    private static boolean justCarriedThrough(Entity entity, long now) {
        Long at = CARRIED_THROUGH.get(entity);
        if (at == null) {
            return false;
        }
        // An entry is stale once THROUGH_TICKS ticks have passed, or when the game time is now
        // earlier than the stored one; a stale entry is removed and treated as absent.
        if (now - at >= THROUGH_TICKS || now < at) {
            CARRIED_THROUGH.remove(entity);
            return false;
        }
        return true;
    }
    
    private static AABB worldBounds(IPPortalFrame frame, AABB local) {
        // Bounds start at opposite infinities so the first corner sets them.
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Bits 0, 1 and 2 of i choose min or max on X, Y and Z, which gives all eight corners; the
        // result is the world box that holds the turned local box.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = frame.toWorld(new Vec3(
                (i & 1) == 0 ? local.minX : local.maxX,
                (i & 2) == 0 ? local.minY : local.maxY,
                (i & 4) == 0 ? local.minZ : local.maxZ
            ));
            minX = Math.min(minX, corner.x); minY = Math.min(minY, corner.y); minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x); maxY = Math.max(maxY, corner.y); maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
    
    // on the client only the locally controlled entity is moved, on the server everything but players
    private static boolean rides(Level level, Entity entity) {
        // Portals, spectators, no-physics entities, entities riding something and entities Create
        // will not transport are never carried.
        if (entity instanceof Portal
            || entity.isSpectator()
            || entity.noPhysics
            || entity.isPassenger()
            || !BeltMovementHandler.canBeTransported(entity)
        ) {
            return false;
        }
        // Flying players are skipped so the belt does not pull them down onto its surface.
        if (entity instanceof Player player && player.getAbilities().flying) {
            return false;
        }
        return level.isClientSide ? entity.isControlledByLocalInstance() : !(entity instanceof Player);
    }
}
