package velretix.imm_ptl.core.compat;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateSeatedView;
import velretix.imm_ptl.core.compat.sable_integration.IPShipBlockInteraction;
import velretix.imm_ptl.core.portal.Portal;

/**
 * The view of a seated player whose seat is partway through a portal, whatever mod the seat
 * belongs to: the portal to look through and the view origin pulled back behind the crossing
 * plane.
 */
public final class IPSeatedView {
    private static final boolean CREATE = ModList.get().isLoaded("create");

    private IPSeatedView() {
    }

    /** The portal the seated player looks through and the view origin behind its plane. */
    public record View(Portal portal, Vec3 origin) {
    }

    /**
     * The seated view of the local player this frame, or null when the seat is not crossing: a
     * Create seat's, else a seat on a straddling ship's (IPShipBlockInteraction, with Sable).
     */
    @Nullable
    public static View of(float partialTick) {
        View create = CREATE ? IPCreateSeatedView.of(partialTick) : null;
        if (create != null) {
            return create;
        }
        Portal portal = IPShipBlockInteraction.seatedViewPortal(partialTick);
        return portal == null ? null : new View(portal, IPShipBlockInteraction.seatedViewOrigin(partialTick));
    }
}
