package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.compat.IPPehkuiScaling;

/**
 * The game started with Pehkui loaded, which stays so for the whole JVM: tagged to run in a JVM of
 * its own (see mod/pom.xml).
 */
@Tag("pehkui")
class ScaleUtilsPehkuiTest {
    @Test
    void withPehkuiAScalingPortalDoublesThePehkuiScaleAndLeavesTheAttribute() throws Exception {
        System.setProperty("neoforge.gameDir", Files.createTempDirectory("ip-game").toString());
        MinecraftServer server = StandInLauncher.launch(List.of("pehkui"), new PrintStream(OutputStream.nullOutputStream())).server();
        LivingEntity moved = TestMob.carriedThroughScalingPortal(server);
        assertEquals(2.0, ScaleUtils.getIPortalScaling(moved));
        // Pehkui's base scale is multiplied by the portal scale type.
        assertEquals(2.0, IPPehkuiScaling.baseScale(moved));
        assertEquals(1.0, ScaleUtils.getAttributePortalScaling(moved));
    }
}
