/*
 * Posted on the game event bus once for every tick of a portal on the server.
 */
package de.nick1st.imm_ptl.events;

import net.neoforged.bus.api.Event;

import velretix.imm_ptl.core.portal.Portal;

public class ServerPortalTickEvent extends Event {
    public final Portal portal;

    public ServerPortalTickEvent(Portal portal) {
        this.portal = portal;
    }
}
