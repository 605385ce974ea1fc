/*
 * Posted on the game event bus when the client drops its world state (leaving a world), so that
 * every client-side cache keyed by worlds, ships or portals is emptied.
 */
package de.nick1st.imm_ptl.events;

import net.neoforged.bus.api.Event;

public class ClientCleanupEvent extends Event {
}
