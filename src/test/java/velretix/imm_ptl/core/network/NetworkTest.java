/*
 * Checks the remote procedure calls and packet redirection between the in-process server and
 * client. Remote calls name a static method by class path and method name, and the callee appends
 * its arguments to the shared CALLS list. Redirected packets note the dimension of the client
 * world that is current while they are handled. Each test empties CALLS first, so its assertion
 * sees only its own calls, in order.
 */
package velretix.imm_ptl.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.api.McRemoteProcedureCallClient;

class NetworkTest {
    /**
     * Method names are appended to this prefix; the nested class is written after a dot.
     */
    private static final String CALLABLES = "velretix.imm_ptl.core.network.NetworkTest.RemoteCallables.";
    static final List<Object> CALLS = new ArrayList<>();
    private final ServerPlayer player = TestGame.get().player();

    public static final class RemoteCallables {
        public static void seen(ResourceKey<Level> dimension, BlockPos pos, int count, boolean flag) {
            // Arguments arrive as the types sent, so the recorded list compares equal to the
            // values passed.
            CALLS.add(List.of(dimension, pos, count, flag));
        }

        public static void asked(ServerPlayer sender, double amount) {
            // On the server side the sending player comes first, ahead of the double the client
            // sent.
            CALLS.add(List.of(sender, amount));
        }
    }

    /** A game packet that notes the dimension of the client world it is handled in. */
    private record NoteWorld() implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener handler) {
            CALLS.add(Minecraft.getInstance().level.dimension());
        }
    }

    @BeforeEach
    void clear() {
        CALLS.clear();
    }

    @Test
    void remoteCallsRunTheNamedMethodOnTheOtherSide() {
        McRemoteProcedureCall.tellClientToInvoke(player, CALLABLES + "seen", Level.NETHER, new BlockPos(1, 2, 3), 4, true);
        McRemoteProcedureCallClient.tellServerToInvoke(CALLABLES + "asked", 2.5);
        // A method that does not take the arguments, or is no remote callable, is not run.
        McRemoteProcedureCall.tellClientToInvoke(player, CALLABLES + "seen", Level.NETHER);
        McRemoteProcedureCall.tellClientToInvoke(player, "velretix.imm_ptl.core.network.NetworkTest.clear");
        assertEquals(List.of(List.of(Level.NETHER, new BlockPos(1, 2, 3), 4, true), List.of(player, 2.5)), CALLS);
    }

    @Test
    void redirectedPacketsAreHandledInTheirDimensionsWorld() {
        Level before = Minecraft.getInstance().level;
        PacketRedirection.sendRedirectedMessage(player, Level.NETHER, new NoteWorld());
        PacketRedirection.withForceRedirect(TestGame.get().server().getLevel(Level.END), () -> player.connection.send(new NoteWorld()));
        player.connection.send(new NoteWorld());
        // The first packet goes to the nether, the forced one to the end, and the plain send to
        // the client's current world.
        assertEquals(List.of(Level.NETHER, Level.END, before.dimension()), CALLS);
        // The client level is swapped only while a redirected packet is handled, then put back.
        assertSame(before, Minecraft.getInstance().level);
        // The forced dimension is cleared once the runnable returns.
        assertNull(PacketRedirection.getForceRedirectDimension());
    }
}
