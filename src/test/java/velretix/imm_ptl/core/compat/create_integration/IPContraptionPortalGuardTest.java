/*
 * Builds a portal pair through CreateScenes and asks the End-side portal whether it would teleport
 * each of three overworld entities: a bearing contraption, a gantry contraption and an item entity
 * holding an empty stack. Only the item entity may pass. None of the three is added to a world;
 * canTeleportEntity is called on them directly.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.gantry.GantryContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.portal.Portal;

/** Create's bearing and gantry contraptions are never carried through portals; other entities are. */
@Tag("create")
class IPContraptionPortalGuardTest {
    @Test
    void portalsCarryNoContraptions() {
        // The portal stands at x 40, z 10 in the End and leads to z -20 in the nether; portalPair
        // returns the End's portal.
        Portal portal = CreateScenes.portalPair(new BlockPos(40, 64, 10), new BlockPos(40, 64, -20));
        ControlledContraptionEntity bearing = new ControlledContraptionEntity(ControlledContraptionEntity.TYPE, CreateScenes.overworld());
        GantryContraptionEntity gantry = new GantryContraptionEntity(GantryContraptionEntity.TYPE, CreateScenes.overworld());

        assertFalse(portal.canTeleportEntity(bearing));
        assertFalse(portal.canTeleportEntity(gantry));
        assertTrue(portal.canTeleportEntity(new ItemEntity(CreateScenes.overworld(), 40, 65, 10, ItemStack.EMPTY)));
    }
}
