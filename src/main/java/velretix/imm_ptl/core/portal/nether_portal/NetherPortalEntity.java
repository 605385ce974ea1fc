/*
 * The portal a lit nether portal frame makes.
 */
package velretix.imm_ptl.core.portal.nether_portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * A breakable portal with no behaviour of its own; its block checks, breaking and saving all come
 * from BreakablePortalEntity.
 */
public class NetherPortalEntity extends BreakablePortalEntity {
    /**
     * One shared entity type, 1 by 1 and fire-immune, that builds each instance through the
     * two-argument constructor.
     */
    public static EntityType<NetherPortalEntity> ENTITY_TYPE = EntityType.Builder.<NetherPortalEntity>of(NetherPortalEntity::new, MobCategory.MISC)
        .sized(1, 1).fireImmune().build("ip_aeronautics:nether_portal_new");

    public NetherPortalEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
