// Stand-in for the part of NeoForge's loader that applies mixins: a Java agent that makes the
// loading mod list (the mod of META-INF/neoforge.mods.toml and the mods named in the agent's
// argument, "id=version,id"), adds the mod's mixin configs and transforms each class the
// system class loader loads. The classes Mixin generates for a mixin's nested classes (named
// Target$Inner$hash) are defined beside the target as soon as the target is transformed.
package net.neoforged.fml.loading.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.StandInLauncher;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandInMixinAgent {
    private static final List<String> NOT_TRANSFORMED = List.of(
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/",
        "com/llamalad7/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/", "org/slf4j/",
        "com/google/", "net/neoforged/fml/loading/"
    );

    /** The generated classes defined so far. */
    private static final Set<String> GENERATED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private StandInMixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        List<String> otherMods = args == null || args.isBlank() ? List.of() : List.of(args.split(","));
        List<String> configs = StandInLauncher.readModList(otherMods);
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        // The host example is the client (with its own server), so client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        configs.forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandInMixinService.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
            Map.of("java.lang", Set.of(StandInMixinAgent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || TRANSFORMING.get()
                    || NOT_TRANSFORMED.stream().anyMatch(className::startsWith)) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    String name = className.replace('/', '.');
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    if (transformed == bytes) {
                        return null;
                    }
                    defineGenerated(transformer, defineClass, loader, className, transformed);
                    return transformed;
                } catch (Throwable t) {
                    System.err.println("[StandInMixinAgent] " + className + ": " + t);
                    t.printStackTrace();
                    return null;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    /** Defines in the loader the classes Mixin generated for the class's mixins that it names. */
    private static void defineGenerated(IMixinTransformer transformer, Method defineClass, ClassLoader loader,
                                        String className, byte[] bytes) throws Exception {
        Deque<byte[]> pending = new ArrayDeque<>(List.of(bytes));
        while (!pending.isEmpty()) {
            ClassReader reader = new ClassReader(pending.pop());
            char[] buffer = new char[reader.getMaxStringLength()];
            for (int item = 1; item < reader.getItemCount(); item++) {
                int offset = reader.getItem(item);
                if (offset == 0 || reader.readByte(offset - 1) != 7) {
                    continue;
                }
                String name = reader.readUTF8(offset, buffer);
                if (!name.startsWith(className + "$") || GENERATED.contains(name)) {
                    continue;
                }
                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
                if (generated != null && GENERATED.add(name)) {
                    defineClass.invoke(loader, name.replace('/', '.'), generated, 0, generated.length);
                    pending.push(generated);
                }
            }
        }
    }
}
