/*
 * The home of the /portal commands; here only the look-up of the portal a player points at.
 */
package velretix.imm_ptl.core.commands;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;

public final class PortalCommand {
    /** How far a player can point at a portal, in blocks. */
    private static final double POINTING_RANGE = 64;

    private PortalCommand() {
    }

    /**
     * The nearest portal the player's line of sight passes through within reach, global portals
     * included when asked, or null.
     */
    @Nullable
    public static Portal getPlayerPointingPortal(ServerPlayer player, boolean includeGlobalPortal) {
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getLookAngle().scale(POINTING_RANGE));
        return PortalUtils.raytracePortals(player.level(), from, to, includeGlobalPortal, portal -> !portal.isRemoved())
            .map(hit -> hit.getFirst())
            .orElse(null);
    }
}
