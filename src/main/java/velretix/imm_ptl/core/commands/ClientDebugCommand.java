/*
 * The client's debug command: "/ip_aeronautics_client renderer" reports the portal renderer in
 * use, and "/ip_aeronautics_client renderer stencil|frame_buffer" switches IPCGlobal.renderer to
 * one of the two renderers the client sets up.
 */
package velretix.imm_ptl.core.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import velretix.imm_ptl.core.IPCGlobal;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;

public final class ClientDebugCommand {
    private ClientDebugCommand() {
    }

    /**
     * Builds one command tree: "renderer" on its own runs report, and each of its two literal
     * children runs use with the matching renderer held in IPCGlobal.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ip_aeronautics_client")
            .then(Commands.literal("renderer")
                .executes(context -> report(context.getSource()))
                .then(Commands.literal("stencil")
                    .executes(context -> use(context.getSource(), IPCGlobal.rendererUsingStencil)))
                .then(Commands.literal("frame_buffer")
                    .executes(context -> use(context.getSource(), IPCGlobal.rendererUsingFrameBuffer)))));
    }

    private static int use(CommandSourceStack source, PortalRenderer renderer) {
        // Replaces the shared renderer field, so every later read of IPCGlobal.renderer gets the
        // chosen renderer; this method resets nothing else.
        IPCGlobal.renderer = renderer;
        // Reports after the switch, so the player sees the new name and the command returns
        // report's 1.
        return report(source);
    }

    private static int report(CommandSourceStack source) {
        PortalRenderer renderer = IPCGlobal.renderer;
        // Compares by identity against the two set-up renderers; any other renderer is shown by
        // its class's simple name.
        String name = renderer == IPCGlobal.rendererUsingStencil ? "stencil"
            : renderer == IPCGlobal.rendererUsingFrameBuffer ? "frame_buffer"
            : renderer.getClass().getSimpleName();
        // Passing false keeps the message from being broadcast to operators.
        source.sendSuccess(() -> Component.literal("Portal renderer: " + name), false);
        // Brigadier hands this 1 back to the caller as the command's result.
        return 1;
    }
}
