/*
 * Calls the EntityCulling, BadOptimizations and Veil hooks in a game without those mods and checks
 * that each leaves its state as it found it. The mob stays culled and the skip flag stays false.
 * The level's sky colour cache field keeps the object set into it, beforePortalPass returns null,
 * and Veil's screen width stays 0.
 */
package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tr7zw.entityculling.EntityCullingModBase;
import foundry.veil.api.client.render.VeilRenderSystem;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Without EntityCulling, BadOptimizations and Veil the hooks for them change nothing.
 */
class IPOtherModsAbsentTest {
    @Test
    void entityCullingBadOptimizationsAndVeilHooksStayQuietWhenTheModsAreAbsent() throws Exception {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        CullableMob mob = new CullableMob(level);
        IPEntityCullingCompat.onEntityInPortalView(mob);
        IPEntityCullingCompat.onPortalPassesBegin();
        assertTrue(mob.isCulled());
        assertFalse(EntityCullingModBase.instance.config.skipBlockEntityCulling);

        // The field is set by reflection to a fresh object, so any replacement by beforePortalPass
        // would show in the equality check.
        Field cache = ClientLevel.class.getDeclaredField("bo$skyColorCache");
        cache.setAccessible(true);
        Object colours = new Object();
        cache.set(level, colours);
        assertNull(IPBadOptimizationsCompat.beforePortalPass(level));
        assertEquals(colours, cache.get(level));

        IPVeilCompat.onMainTargetRecreated(Minecraft.getInstance().getMainRenderTarget());
        assertEquals(0, VeilRenderSystem.screenWidth());
    }
}
