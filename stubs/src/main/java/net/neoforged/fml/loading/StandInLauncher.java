// Stand-in for the NeoForge loader: the host example. It reads META-INF/neoforge.mods.toml, finds
// the @Mod classes in the mod file that holds it, constructs them (common, then client) with a mod
// bus and container, posts the payload registration and setup events, starts a server with the
// overworld, the nether and the end and a player, joins the client as that player through an
// in-memory connection, then runs a console on standard input: config lines, '/' commands run as
// the player's (printing the messages they send it) and tick [n]; quit leaves the client's world.
// Arguments: the other mods to report as loaded, as id or id=version (comma-separated).
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class StandInLauncher {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final PrintStream out;
    private final List<ModContainer> containers = new ArrayList<>();
    private MinecraftServer server;
    private ServerPlayer player;

    private StandInLauncher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        List<String> mods = new ArrayList<>();
        for (String arg : args) {
            for (String mod : arg.split(",")) {
                if (!mod.isBlank()) {
                    mods.add(mod.strip());
                }
            }
        }
        StandInLauncher launcher = launch(mods, System.out);
        launcher.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mod with the other mods reported as loaded, as a game start does. */
    public static StandInLauncher launch(List<String> otherMods, PrintStream out) throws Exception {
        StandInLauncher launcher = new StandInLauncher(out);
        launcher.load(otherMods);
        return launcher;
    }

    /**
     * Makes the loading mod list: the mod of META-INF/neoforge.mods.toml and the other mods, as id
     * or id=version. Returns the mod's mixin configs.
     */
    public static List<String> readModList(List<String> otherMods) throws IOException {
        String text = modsToml();
        Map<String, String> mods = new LinkedHashMap<>();
        // Unlike the loader's TOML parser, this only splits the text on [[ and takes the first
        // quoted modId and version line of each mods table as written, and a table missing either
        // one throws.
        for (String table : text.split("\\[\\[")) {
            if (table.startsWith("mods]]")) {
                mods.put(tomlValue(table, "modId"), tomlValue(table, "version"));
            }
        }
        for (String mod : otherMods) {
            String[] idAndVersion = mod.split("=", 2);
            mods.put(idAndVersion[0], idAndVersion.length > 1 ? idAndVersion[1] : "1.0.0");
        }
        LoadingModList.of(mods);
        List<String> configs = new ArrayList<>();
        // Any line of the form config = "..." counts as a mixin config, whichever table it sits
        // in.
        Matcher matcher = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]*)\"").matcher(text);
        while (matcher.find()) {
            configs.add(matcher.group(1));
        }
        return configs;
    }

    private static URL modsTomlUrl() {
        URL toml = StandInLauncher.class.getClassLoader().getResource(MODS_TOML);
        if (toml == null) {
            throw new IllegalStateException("no " + MODS_TOML + " on the classpath");
        }
        return toml;
    }

    private static String modsToml() throws IOException {
        try (InputStream in = modsTomlUrl().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void load(List<String> otherMods) throws Exception {
        readModList(otherMods);
        // The first mods table is taken as the mod being launched, and any later entry of the same
        // file only gets a container with no bus, unlike the loader, which gives each mod of a
        // file its own.
        String modId = LoadingModList.get().getModIds().get(0);
        out.println("Loading " + String.join(", ", LoadingModList.get().getModIds()));
        if (LoadingModList.get().getModIds().contains("create")) {
            // Create registers its blocks as it loads.
            Class.forName("com.simibubi.create.AllBlocks");
        }
        if (LoadingModList.get().getModIds().contains("offroad")) {
            Class.forName("dev.ryanhcode.offroad.content.blocks.borehead_bearing.BoreheadBearingBlock");
            Class.forName("dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlock");
        }
        if (LoadingModList.get().getModIds().contains("simulated")) {
            Class.forName("dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock");
        }
        URL toml = modsTomlUrl();

        List<String> common = new ArrayList<>();
        List<String> client = new ArrayList<>();
        for (byte[] classFile : classFiles(toml, MODS_TOML)) {
            ClassNode node = new ClassNode();
            new ClassReader(classFile).accept(node, ClassReader.SKIP_CODE);
            AnnotationNode mod = modAnnotation(node);
            if (mod != null) {
                (clientOnly(mod) ? client : common).add(Type.getObjectType(node.name).getClassName());
            }
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        ModList.get().addContainer(container);
        containers.add(container);
        for (String other : LoadingModList.get().getModIds()) {
            if (!other.equals(modId)) {
                ModList.get().addContainer(new ModContainer(other, null));
            }
        }
        for (String className : concat(otherModEntries(modId), concat(common, client))) {
            construct(Class.forName(className), modBus, container);
            out.println("Constructed " + className);
        }
        // These events go out once, in this order, on the single bus and on this thread, and
        // client setup is always posted because the side is fixed to the client.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());

        server = new MinecraftServer(new LinkedHashSet<>(List.of(Level.OVERWORLD, Level.NETHER, Level.END)));
        server.start();
        player = new ServerPlayer(server, server.overworld(), "Dev");
        player.moveTo(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance().joinLocalServer(player);
        out.println("Started a server with " + server.levelKeys().size() + " dimensions; " + player.getScoreboardName() + " joined");
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    private static List<String> concat(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    private static String tomlValue(String toml, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!matcher.find()) {
            throw new IllegalStateException(MODS_TOML + " has no " + key);
        }
        return matcher.group(1);
    }

    /**
     * The @Mod classes of the other loaded mods, found among the stand-ins (the jar or folder that
     * holds this class).
     */
    private static List<String> otherModEntries(String modId) throws IOException, URISyntaxException {
        String self = StandInLauncher.class.getName().replace('.', '/') + ".class";
        List<String> entries = new ArrayList<>();
        for (byte[] classFile : classFiles(StandInLauncher.class.getClassLoader().getResource(self), self)) {
            ClassNode node = new ClassNode();
            new ClassReader(classFile).accept(node, ClassReader.SKIP_CODE);
            AnnotationNode mod = modAnnotation(node);
            String id = mod == null ? null : (String) annotationValue(mod, "value");
            if (id != null && !id.equals(modId) && LoadingModList.get().getModFileById(id) != null) {
                entries.add(Type.getObjectType(node.name).getClassName());
            }
        }
        return entries;
    }

    /** The class files of the folder or jar that holds the resource of the given name. */
    private static List<byte[]> classFiles(URL resource, String name) throws IOException, URISyntaxException {
        List<byte[]> files = new ArrayList<>();
        if ("jar".equals(resource.getProtocol())) {
            JarFile jar = ((JarURLConnection) resource.openConnection()).getJarFile();
            for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                try (InputStream in = jar.getInputStream(entry)) {
                    files.add(in.readAllBytes());
                }
            }
        } else {
            Path root = Path.of(resource.toURI());
            for (int depth = name.split("/").length; depth > 0; depth--) {
                root = root.getParent();
            }
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path path : walk.filter(p -> p.toString().endsWith(".class")).toList()) {
                    files.add(Files.readAllBytes(path));
                }
            }
        }
        return files;
    }

    private static AnnotationNode modAnnotation(ClassNode node) {
        if (node.visibleAnnotations != null) {
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (MOD_ANNOTATION.equals(annotation.desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object annotationValue(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i + 1 < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /** True when the annotation's dist names the client alone. */
    private static boolean clientOnly(AnnotationNode mod) {
        return annotationValue(mod, "dist") instanceof List<?> dists
            && dists.size() == 1 && ((String[]) dists.get(0))[1].equals(Dist.CLIENT.name());
    }

    /** Calls the constructor, handing each parameter the object of its type. */
    private static void construct(Class<?> type, IEventBus modBus, ModContainer container) throws Exception {
        // Takes the first public constructor and passes Dist.CLIENT whatever the side; a parameter
        // of any other type throws, including a ModContainer subclass, since only an exact match
        // with ModContainer.class is handed the container.
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] parameters = constructor.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) {
                arguments[i] = modBus;
            } else if (parameters[i] == ModContainer.class) {
                arguments[i] = container;
            } else if (parameters[i] == Dist.class) {
                arguments[i] = Dist.CLIENT;
            } else {
                throw new IllegalStateException(type + " asks for a " + parameters[i]);
            }
        }
        constructor.newInstance(arguments);
    }

    /** Runs each line of the input until it ends or says quit. */
    public void console(BufferedReader in) throws IOException {
        out.println("Ready. Type /<command>, tick [n], config, config set <option> <value>, config close or quit.");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.equals("quit")) {
                Minecraft.getInstance().disconnect();
                break;
            }
            if (!line.isEmpty()) {
                out.println("> " + line);
                run(line);
            }
        }
    }

    /** Runs one console line. */
    public void run(String line) {
        try {
            String[] words = line.split("\\s+");
            if (line.startsWith("/")) {
                command(line);
            } else if (words[0].equals("tick")) {
                tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            } else if (words[0].equals("config")) {
                config(words);
            } else {
                out.println("Unknown: " + line);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
    }

    /**
     * Runs the line as a client command when one matches it, as the game does; otherwise as the
     * player's command, as an operator (the player hosts the game, as the
     * owner of a single-player world with cheats on does), and prints the messages it was sent.
     */
    private void command(String line) {
        if (Minecraft.getInstance().player != null) {
            List<Component> clientMessages = Minecraft.getInstance().player.getMessages();
            int shown = clientMessages.size();
            if (ClientCommandHandler.runCommand(line)) {
                clientMessages.subList(shown, clientMessages.size()).forEach(message -> out.println(message.getString()));
                return;
            }
        }
        int before = player.getMessages().size();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(player, 4), line);
        List<Component> messages = player.getMessages();
        messages.subList(before, messages.size()).forEach(message -> out.println(message.getString()));
    }

    /** Runs game ticks: each a server tick, a client tick and one frame. */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft.getInstance().runTick(true);
        }
        out.println("Ran " + ticks + " tick" + (ticks == 1 ? "" : "s") + "; server tick " + server.getTickCount());
    }

    private void config(String[] words) {
        Minecraft minecraft = Minecraft.getInstance();
        if (words.length == 1) {
            IConfigScreenFactory factory = containers.get(0).getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException("the mod registered no config screen"));
            minecraft.setScreen(factory.createScreen(containers.get(0), new ModListScreen()));
            printScreen();
            return;
        }
        if (!(minecraft.screen instanceof OptionsSubScreen screen)) {
            out.println("No config screen is open.");
            return;
        }
        if (words[1].equals("close")) {
            Map<Path, String> before = configFiles();
            screen.onClose();
            configFiles().forEach((file, text) -> {
                if (!text.equals(before.get(file))) {
                    out.println("Saved " + file.getFileName() + ":");
                    out.println(text);
                }
            });
            Screen now = minecraft.screen;
            out.println("Closed; now on " + (now == null ? "no screen" : now.getTitle().getString()));
        } else if (words[1].equals("set") && words.length == 4) {
            List<String> before = screenLines();
            set(screen.getList(), words[2], words[3]);
            screenLines().stream().filter(row -> !before.contains(row)).forEach(out::println);
        } else {
            out.println("Usage: config | config set <option> <value> | config close");
        }
    }

    /** The text of each file in the config folder. */
    private static Map<Path, String> configFiles() {
        Map<Path, String> files = new LinkedHashMap<>();
        try (Stream<Path> list = Files.list(FMLPaths.CONFIGDIR.get())) {
            for (Path file : list.toList()) {
                files.put(file, Files.readString(file));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return files;
    }

    private void set(OptionsList list, String field, String text) {
        for (OptionsList.Entry entry : list.children()) {
            for (Map.Entry<OptionInstance<?>, AbstractWidget> option : entry.options().entrySet()) {
                if (option.getKey().getCaption().getContents() instanceof TranslatableContents key
                    && key.getKey().endsWith(".option." + field)) {
                    click(option.getKey(), option.getValue(), text);
                    return;
                }
            }
        }
        out.println("No option " + field);
    }

    private void click(OptionInstance<?> option, AbstractWidget widget, String text) {
        if (!widget.active) {
            out.println("That option is locked.");
        } else if (widget instanceof OptionInstance.OptionInstanceSliderButton slider) {
            slider.setIntValue(Integer.parseInt(text));
        } else if (widget instanceof CycleButton<?> button && option.values() instanceof OptionInstance.Enum<?> values) {
            Object wanted = values.codec().decode(text);
            for (int i = 0; i < values.values().size() && !button.getValue().equals(wanted); i++) {
                button.onPress();
            }
        }
    }

    private void printScreen() {
        screenLines().forEach(out::println);
    }

    /** The open options screen as text: its title, then a line a row. */
    private List<String> screenLines() {
        List<String> lines = new ArrayList<>();
        if (!(Minecraft.getInstance().screen instanceof OptionsSubScreen screen) || screen.getList() == null) {
            return lines;
        }
        lines.add("== " + screen.getTitle().getString() + " ==");
        for (OptionsList.Entry entry : screen.getList().children()) {
            for (AbstractWidget widget : entry.children()) {
                String key = entry.options().keySet().stream()
                    .map(o -> o.getCaption().getContents() instanceof TranslatableContents t ? t.getKey() : "")
                    .map(k -> k.substring(k.lastIndexOf('.') + 1) + " | ")
                    .findFirst().orElse("");
                lines.add("  " + key + widget.getMessage().getString() + (widget.active ? "" : "  [locked]"));
            }
        }
        return lines;
    }
}
