package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

class ScaleUtilsTest {
    @Test
    void withoutPehkuiAScalingPortalDoublesTheScaleAttribute() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel overworld = server.overworld();
        TestMob mob = new TestMob(TestMob.TYPE, overworld);
        mob.setPos(11, 70, 0);
        overworld.addFreshEntity(mob);

        ServerTeleportationManager.of(server).startTeleportingRegularEntity(TestMob.scalingPortalIntoNether(overworld), mob);

        LivingEntity moved = (LivingEntity) server.getLevel(Level.NETHER).getEntity(mob.getUUID());
        assertEquals(2.0, ScaleUtils.getAttributePortalScaling(moved));
        assertEquals(2.0, ScaleUtils.getIPortalScaling(moved));
    }
}
