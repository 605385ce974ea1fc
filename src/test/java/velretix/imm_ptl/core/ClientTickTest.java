/*
 * Checks that a queued client task runs once, on the first tick and before that tick's
 * PostClientTickEvent listener, by recording both into one list across two ticks.
 */
package velretix.imm_ptl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/**
 * A client tick ends with the client task list run once, then PostClientTickEvent.
 */
class ClientTickTest {
    @Test
    void theTaskListRunsBeforeThePostClientTickEvent() {
        TestGame.get();
        List<String> order = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> order.add("post tick"));
        IPGlobal.CLIENT_TASK_LIST.addTask(() -> order.add("task"));

        Minecraft.getInstance().tick();
        // The second tick adds only the event: the first run emptied the task list.
        Minecraft.getInstance().tick();

        assertEquals(List.of("task", "post tick", "post tick"), order);
    }
}
