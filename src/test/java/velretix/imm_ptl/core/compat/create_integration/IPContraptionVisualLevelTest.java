/*
 * Creates a bearing contraption entity in the nether, clears the visual level that
 * IPSablePlotPoses publishes, then begins one frame of a ContraptionVisual for that entity and
 * checks that the published level is the nether.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.compat.sable_integration.IPSablePlotPoses;

/** A contraption's visual, set up for a frame, publishes its entity's level as the one being drawn. */
@Tag("create")
class IPContraptionVisualLevelTest {
    @Test
    void aContraptionVisualsFrameIsDrawnInItsEntitysLevel() {
        ServerLevel nether = CreateScenes.nether();
        ControlledContraptionEntity car = ControlledContraptionEntity.TYPE.create(nether);
        // Clearing the level first proves that the level seen afterwards was set by beginFrame.
        IPSablePlotPoses.enterVisual(null);
        new ContraptionVisual<>(null, car, 1).beginFrame(() -> 1);
        assertSame(nether, IPSablePlotPoses.visualLevel());
    }
}
