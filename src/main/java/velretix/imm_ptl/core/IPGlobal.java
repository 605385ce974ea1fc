/*
 * Global settings and the types shared across the mod. The enum constant names are stored in the
 * config file, so they are part of its format.
 */
package velretix.imm_ptl.core;

import net.neoforged.bus.api.Event;

import velretix.q_misc_util.my_util.MyTaskList;

public class IPGlobal {
    /**
     * Work for the client thread, run at the end of each client tick; emptied when the client
     * leaves its world.
     */
    public static final MyTaskList CLIENT_TASK_LIST = new MyTaskList();

    /**
     * The largest radius a normal portal has; searches by box widen by it.
     */
    public static double maxNormalPortalRadius = 64;

    /**
     * Which shadow passes run inside portal views; null counts as full.
     */
    public enum PortalViewShadows {
        off, terrainOnly, full
    }

    /**
     * How lit nether portal frames behave.
     */
    public enum NetherPortalMode {
        normal, vanilla, disabled
    }

    /**
     * How the end portal leads into the end.
     */
    public enum EndPortalMode {
        normal, vanilla, disabled
    }

    /**
     * Whether portals mounted on ships work, and whether their reach is capped.
     */
    public enum ShipPortalMode {
        off, limited, unlimited
    }

    /**
     * Posted on the game event bus after each client tick.
     */
    public static class PostClientTickEvent extends Event {
    }

    /**
     * Posted on the game event bus before each frame of the game renderer.
     */
    public static class PreGameRenderEvent extends Event {
    }
}
