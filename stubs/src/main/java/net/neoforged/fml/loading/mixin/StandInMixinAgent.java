// Stand-in for the part of NeoForge's loader that applies mixins: a Java agent that makes the
// loading mod list (the mod of META-INF/neoforge.mods.toml and the mods named in the agent's
// argument, "id=version,id"), adds the mod's mixin configs and transforms each class the
// system class loader loads.
package net.neoforged.fml.loading.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;

import net.neoforged.fml.loading.StandInLauncher;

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
                    return transformed == bytes ? null : transformed;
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
}
