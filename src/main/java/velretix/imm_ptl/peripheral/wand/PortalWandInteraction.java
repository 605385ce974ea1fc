/*
 * What the portal wand does once both faces of a portal are drawn: it makes the portal as a
 * cluster of four (the portal, its flipped twin on the same face, and the reverse and parallel
 * ones on the far face), so the portal works both ways and from both sides. A face drawn on a
 * ship is first mapped to the world (IPShipPortalWand.mapToWorld, which may refuse before anything
 * is made) and mounted on its ship afterwards (IPShipPortalWand.mount).
 */
package velretix.imm_ptl.peripheral.wand;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalWand;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalManipulation;
import velretix.q_misc_util.my_util.DQuaternion;

public final class PortalWandInteraction {
    private PortalWandInteraction() {
    }

    /**
     * Makes the portal the two drawn faces describe; messages go to feedback.
     *
     * @return whether a portal was made
     */
    public static boolean createFromProtoPortal(ProtoPortal proto, Consumer<Component> feedback) {
        if (proto.firstSide == null || proto.secondSide == null
            || !proto.firstSide.isComplete() || !proto.secondSide.isComplete()) {
            feedback.accept(Component.literal("Draw both faces of the portal first"));
            return false;
        }
        List<IPShipPortalWand.DrawnSide> drawn;
        try {
            drawn = IPShipPortalWand.mapToWorld(proto);
        } catch (IPShipPortalWand.Refusal refusal) {
            feedback.accept(Component.literal(refusal.getMessage()));
            return false;
        }
        ProtoPortalSide first = proto.firstSide;
        ProtoPortalSide second = proto.secondSide;
        Vec3 w1 = first.axisW().normalize();
        Vec3 h1 = first.axisH().normalize();
        Vec3 w2 = second.axisW().normalize();
        Vec3 h2 = second.axisH().normalize();
        double width = first.axisW().length();
        double height = first.axisH().length();
        double scale = second.axisW().length() / width;

        // The front face turns onto the far face seen from behind, the back face onto it from the front.
        DQuaternion front = turn(w1, h1, w2.scale(-1), h2);
        DQuaternion back = turn(w1.scale(-1), h1, w2, h2);
        Portal portal = make(first.dimension, first.centre(), w1, h1, width, height, second, front, scale);
        Portal flipped = make(first.dimension, first.centre(), w1.scale(-1), h1, width, height, second, back, scale);
        Portal reverse = make(second.dimension, second.centre(), w2, h2, width * scale, height * scale, first, front.getConjugated(), 1 / scale);
        Portal parallel = make(second.dimension, second.centre(), w2.scale(-1), h2, width * scale, height * scale, first, back.getConjugated(), 1 / scale);
        for (Portal each : List.of(portal, flipped, reverse, parallel)) {
            each.level().addFreshEntity(each);
        }
        IPShipPortalWand.mount(drawn, portal, flipped, reverse, parallel);
        feedback.accept(Component.literal("Made a portal from " + first.dimension.location() + " "
            + first.centre() + " to " + second.dimension.location() + " " + second.centre()));
        return true;
    }

    /** The rotation that carries the axes (w, h) onto (toW, toH). */
    private static DQuaternion turn(Vec3 w, Vec3 h, Vec3 toW, Vec3 toH) {
        return PortalManipulation.getPortalOrientationQuaternion(toW, toH)
            .hamiltonProduct(PortalManipulation.getPortalOrientationQuaternion(w, h).getConjugated());
    }

    private static Portal make(ResourceKey<Level> dimension, Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height,
                               ProtoPortalSide to, DQuaternion rotation, double scale) {
        ServerLevel level = McHelper.getServerWorld(dimension);
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(origin);
        portal.setOrientation(axisW, axisH);
        portal.setSize(width, height);
        portal.setDestDim(to.dimension);
        portal.setDestination(to.centre());
        portal.setRotation(rotation);
        portal.setScaling(scale);
        return portal;
    }
}
