package velretix.imm_ptl.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * A plain living entity of the tests' own type, such as a mob, and a portal that scales what it
 * carries.
 */
public final class TestMob extends LivingEntity {
    public static final EntityType<TestMob> TYPE = EntityType.Builder.of(TestMob::new, MobCategory.CREATURE).build("ip_test:mob");

    public TestMob(EntityType<TestMob> type, Level level) {
        super(type, level);
    }

    /**
     * Sends a new mob in the overworld through a 2 x 3 portal at x = 10.5 into the nether, scaling
     * by 2 and changing scale; returns the mob as it arrived.
     */
    public static LivingEntity carriedThroughScalingPortal(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        TestMob mob = new TestMob(TYPE, overworld);
        mob.setPos(11, 70, 0);
        overworld.addFreshEntity(mob);
        ServerTeleportationManager.of(server).startTeleportingRegularEntity(scalingPortalIntoNether(overworld), mob);
        return (LivingEntity) server.getLevel(Level.NETHER).getEntity(mob.getUUID());
    }

    private static Portal scalingPortalIntoNether(Level level) {
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(10.5, 70, 0));
        portal.setOrientation(new Vec3(0, 0, -1), new Vec3(0, 1, 0));
        portal.setSize(2, 3);
        portal.setDestDim(Level.NETHER);
        portal.setDestination(new Vec3(100, 40, 50));
        portal.setScaling(2);
        portal.setTeleportChangesScale(true);
        return portal;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
