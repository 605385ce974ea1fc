/*
 * Tests IPOptionalModMixinPlugin's choice of which mixins to apply and the report its postApply
 * feeds. loaded() replaces the mod list the plugin consults, so each test sets the mods first and
 * may switch them partway through. The postApply test builds ASM class nodes by hand and passes
 * them in, so no real class is transformed. IPMixinReport.summary() is then read for the lines
 * that call produced.
 */
package velretix.imm_ptl.core.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

class IPOptionalModMixinPluginTest {
    private static final String RAPIER_TARGET = "dev.ryanhcode.sable.physics.impl.rapier.Rapier3D";
    private final IPOptionalModMixinPlugin plugin = new IPOptionalModMixinPlugin();

    private static void loaded(String... idsAndVersions) {
        // Entry i is a mod id and entry i + 1 its version, so ("iris", "1.8.0") loads iris at
        // 1.8.0.
        Map<String, String> mods = new java.util.HashMap<>();
        for (int i = 0; i < idsAndVersions.length; i += 2) {
            mods.put(idsAndVersions[i], idsAndVersions[i + 1]);
        }
        LoadingModList.of(mods);
    }

    @Test
    void appliesMixinsByTheModsLoaded() {
        loaded("iris", "1.8.0", "create", "6.0.0");
        // Target package to mod id.
        assertTrue(plugin.shouldApplyMixin("net.irisshaders.iris.Iris", "velretix.imm_ptl.core.compat.mixin.iris.MixinIrisIris_PortalViewFog"));
        // Sodium's id is not loaded here, so its mixin is refused.
        assertFalse(plugin.shouldApplyMixin("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", "velretix.imm_ptl.core.compat.mixin.sodium.MixinSodiumWorldRenderer"));
        // Mixin package to mod id: a vanilla target is still refused without the package's mod.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.entity.Entity", "velretix.imm_ptl.core.compat.mixin_create.MixinEntity_ElevatorFarCopy"));
        // The target is a vanilla class, but the mixin's sable package needs a mod that is not
        // loaded.
        assertFalse(plugin.shouldApplyMixin("net.minecraft.world.entity.Entity", "velretix.imm_ptl.core.compat.mixin_sable.MixinEntity_StraddleBlockEffects"));
        // Anything else is applied.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.entity.player.Player", "velretix.imm_ptl.core.mixin.common.collision.MixinPlayer_Collision"));
    }

    @Test
    void theVoxyMixinThatNeedsIrisIsRefusedWithoutIt() {
        String mixin = "velretix.imm_ptl.core.compat.mixin_voxy.MixinVoxyRenderPipelineFactory_OwnDimension";
        String target = "me.cortex.voxy.client.core.RenderPipelineFactory";
        loaded("voxy", "0.2.0");
        assertFalse(plugin.shouldApplyMixin(target, mixin));
        // Another mixin in the same voxy package needs only voxy, so it is applied while the iris
        // one is not.
        assertTrue(plugin.shouldApplyMixin(target, "velretix.imm_ptl.core.compat.mixin_voxy.MixinVoxyOther"));
        loaded("voxy", "0.2.0", "iris", "1.8.0");
        assertTrue(plugin.shouldApplyMixin(target, mixin));
    }

    @Test
    void theRapierBackendIsPatchedOnlyOnASupportedSableVersion() {
        String mixin = "velretix.imm_ptl.core.compat.mixin_sable.MixinSableRapier3D_LoadLibrary";
        loaded("sable", "2.0.6");
        assertTrue(plugin.shouldApplyMixin(RAPIER_TARGET, mixin));
        loaded("sable", "2.0.5");
        // The plugin allows this patch at 2.0.6 and refuses it at 2.0.5.
        assertFalse(plugin.shouldApplyMixin(RAPIER_TARGET, mixin));
        // The version rule covers only the Rapier3D target; the same mixin on another sable class
        // is applied at 2.0.5.
        assertTrue(plugin.shouldApplyMixin("dev.ryanhcode.sable.api.SubLevel", mixin));
    }

    @Test
    void postApplyHandsTheMixinToTheReport() {
        ClassNode mixin = new ClassNode();
        mixin.methods.add(handler("onBeltTick", false));
        mixin.methods.add(handler("onBeltStall", false));
        mixin.methods.add(handler("onOptionalHook", true));
        ClassNode target = new ClassNode();
        MethodNode tick = new MethodNode(Opcodes.ACC_PUBLIC, "tick", "()V", null, null);
        // The target's tick calls only the merged onBeltTick handler; onBeltStall and
        // onOptionalHook have no call, but expect 0 keeps the optional one out of the tally.
        tick.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/simibubi/create/Belt", "handler$zzb000$onBeltTick", "()V"));
        target.methods.add(tick);
        // The proxy answers getClassNode with the hand-built mixin and every other IMixinInfo
        // method with null.
        IMixinInfo info = (IMixinInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMixinInfo.class},
            (proxy, method, args) -> method.getName().equals("getClassNode") ? mixin : null);

        plugin.postApply("com.simibubi.create.content.kinetics.belt.BeltBlockEntity", target, "test.MixinBelt_Report", info);

        List<String> summary = IPMixinReport.summary();
        // The target's package makes this a Create tally of 1 matched out of the 2 required
        // handlers.
        assertTrue(summary.contains("[IPCompat] Create: 1/2 hooks matched"), summary.toString());
        // Only the required handler that matched nothing is named, with the mixin's simple name
        // and the method.
        assertTrue(summary.contains("[IPCompat] matched nothing: MixinBelt_Report#onBeltStall"), summary.toString());
    }

    private static MethodNode handler(String name, boolean optional) {
        MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE, name, "()V", null, null);
        AnnotationNode inject = new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/Inject;");
        // AnnotationNode values alternate name and value; expect 0 lets the injector match
        // nothing.
        inject.values = optional ? List.of("method", List.of("tick"), "expect", 0) : List.of("method", List.of("tick"));
        method.visibleAnnotations = List.of(inject);
        return method;
    }
}
