/*
 * A single static flag that callers set and read to mark whether the outer terrain draw is
 * running.
 */
package velretix.imm_ptl.core.render;

/**
	Whether the outer terrain draw is currently in progress.
*/
public final class IPOuterTerrainDraw {
	private static boolean active = false;
	
	private IPOuterTerrainDraw() {
	}
	
	public static boolean isActive() {
		return active;
	}
	
	public static void setActive(boolean value) {
		active = value;
	}
}
