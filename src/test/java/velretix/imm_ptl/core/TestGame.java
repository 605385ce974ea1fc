package velretix.imm_ptl.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The game as the stand-in loader starts it, once for all tests: the mod's entries constructed,
 * the setup events posted, and a server with a player. The other mods loaded are those the agent
 * was given (mod/pom.xml), so a test JVM with Sable keeps it.
 */
public final class TestGame {
    private static StandInLauncher game;

    private TestGame() {
    }

    public static synchronized StandInLauncher get() {
        if (game == null) {
            try {
                if (System.getProperty("neoforge.gameDir") == null) {
                    System.setProperty("neoforge.gameDir", Files.createTempDirectory("ip-game").toString());
                }
                game = StandInLauncher.launch(agentMods(), new PrintStream(OutputStream.nullOutputStream()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } catch (Exception e) {
                throw new IllegalStateException("the game did not start", e);
            }
        }
        return game;
    }

    /** Runs the lines at the console, as the player; the messages they sent the player. */
    public static List<String> run(String... lines) {
        ServerPlayer player = get().player();
        int before = player.getMessages().size();
        for (String line : lines) {
            get().run(line);
        }
        return player.getMessages().subList(before, player.getMessages().size()).stream().map(Component::getString).toList();
    }

    /** What the game logs (to standard error) while the action runs. */
    public static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    /** The mods besides this one in the loading mod list the agent made, as id=version. */
    private static List<String> agentMods() {
        LoadingModList loading = LoadingModList.get();
        return loading == null ? List.of() : loading.getModIds().stream().skip(1)
            .map(id -> id + "=" + loading.getModFileById(id).getMods().get(0).getVersion())
            .toList();
    }
}
