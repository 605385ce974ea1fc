// Stand-in for Minecraft's Language: the en_us translations, read from every
// assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Language {
    private static Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    /**
     * Loads the translations on the first call and keeps them from then on, unlike Minecraft,
     * where the instance is replaced when the language changes.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(loadEnUs());
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    /**
     * Merges en_us from every namespace, and a later file overwrites keys that an earlier one
     * already set; Minecraft's default language reads only its own namespace's file. A read error
     * here throws, where Minecraft logs it and goes on.
     */
    private static Map<String, String> loadEnUs() {
        Map<String, String> all = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    jar.stream()
                        .filter(e -> e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                        .forEach(e -> {
                            try (InputStream in = jar.getInputStream(e)) {
                                read(in, all);
                            } catch (IOException ex) {
                                throw new UncheckedIOException(ex);
                            }
                        });
                } else if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            try (InputStream in = Files.newInputStream(lang)) {
                                read(in, all);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
        return all;
    }

    private static void read(InputStream in, Map<String, String> into) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Values are stored as written, whereas Minecraft rewrites unsupported format
            // specifiers while it loads them.
            into.put(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
