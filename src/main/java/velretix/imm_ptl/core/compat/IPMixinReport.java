/*
 * Collects the compat mixins applied by the plugin and later checks whether each injector handler
 * was actually wired into its target class. The plugin's postApply calls applied(), which stores
 * the target ClassNode and handler names in PENDING. report() or summary() then runs evaluate(),
 * which scans each target's instructions, folds the result into MATCHED under a mixin#handler key
 * and warns once per unmatched handler. All shared state is static and touched only inside the
 * synchronized entry points. Separately, otherModsMixins reads a loaded class's merged methods to
 * show which watched methods mixins from outside velretix. hook.
 */
package velretix.imm_ptl.core.compat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * A report of the compat mixins applied to other mods' classes.
 * <p>
 * The applied mixin classes are collected through the
 * {@link org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin} hook of
 * {@link IPOptionalModMixinPlugin}. Per mod, the report tells:
 * <ul>
 *     <li>how many of the injector handler methods are called from the target class</li>
 *     <li>which handlers matched nothing</li>
 * </ul>
 * A handler counts as matched when the target class calls, or references through an
 * invokedynamic bootstrap argument, a method whose name ends with {@code $} plus the handler name.
 */
public final class IPMixinReport {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("IPCompat");
	
	// descriptors of the injector annotations whose handlers are tracked
	private static final Set<String> INJECTORS = Set.of(
		"Lorg/spongepowered/asm/mixin/injection/Inject;",
		"Lorg/spongepowered/asm/mixin/injection/Redirect;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
		"Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
		"Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
		"Lcom/llamalad7/mixinextras/injector/ModifyReceiver;",
		"Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
		"Lcom/llamalad7/mixinextras/injector/WrapWithCondition;",
		"Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;",
		"Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;",
		"Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;"
	);
	
	// target package -> the human name of the mod a report line is about.
	// Everything else is "others" and is reported too so that nothing is hidden.
	private static final Map<String, String> MOD_BY_TARGET = Map.ofEntries(
		Map.entry("com.simibubi.create.", "Create"),
		Map.entry("dev.engine_room.flywheel.", "Flywheel"),
		Map.entry("dev.ryanhcode.sable.", "Sable"),
		Map.entry("dev.simulated_team.simulated.", "Aeronautics"),
		Map.entry("dev.eriksonn.aeronautics.", "Aeronautics"),
		Map.entry("dev.ryanhcode.offroad.", "Aeronautics"),
		Map.entry("com.seibel.distanthorizons.", "Distant Horizons"),
		Map.entry("me.cortex.voxy.", "Voxy"),
		Map.entry("net.irisshaders.", "Iris"),
		Map.entry("net.caffeinemc.mods.sodium.", "Sodium"),
		Map.entry("top.leonx.dynlight.", "Create Dynamic Lights"),
		Map.entry("dev.letitwalk.", "Let It Walk")
	);
	
	/**
	 * One applied mixin waiting for evaluation; target is the ClassNode handed to postApply, and
	 * its instructions are scanned only when evaluate runs, not when the entry is created.
	 */
	private record Applied(String mod, String mixin, ClassNode target, List<String> handlers) {}
	
	// applied mixins not evaluated yet
	private static final List<Applied> PENDING = new ArrayList<>();
	/**
	 * Key is mixinClassName + "#" + handler name; true once the handler matched in any target it
	 * was applied to.
	 */
	private static final Map<String, Boolean> MATCHED = new HashMap<>();
	/**
	 * Same keys as MATCHED, giving the report name from modOf for grouping the summary lines.
	 */
	private static final Map<String, String> MOD_OF_HANDLER = new HashMap<>();
	/**
	 * Keys already warned about, so a repeated evaluate never logs the same unmatched handler
	 * twice.
	 */
	private static final Set<String> WARNED = new HashSet<>();
	
	private IPMixinReport() {}
	
	public static boolean isInjector(String annotationDesc) {
		return INJECTORS.contains(annotationDesc);
	}
	
	/**
	 * Mixin copies {@link MixinMerged} onto the methods a mixin adds to a class; the value is the
	 * mixin class that wrote the method. For every mixin outside {@code velretix.} merged into the
	 * target, returns which of the watched methods it hooks, or {@code "?"} if its class cannot be read.
	 */
	public static Map<String, Set<String>> otherModsMixins(
		Class<?> target,
		Set<String> watched
	) {
		// TreeSet drops duplicates, since one mixin usually merges several methods, and keeps the
		// output sorted by mixin name.
		Set<String> mixins = new TreeSet<>();
		for (Method method : target.getDeclaredMethods()) {
			MixinMerged merged = method.getAnnotation(MixinMerged.class);
			if (merged != null && !merged.mixin().startsWith("velretix.")) {
				mixins.add(merged.mixin());
			}
		}
		Map<String, Set<String>> hooks = new TreeMap<>();
		for (String mixin : mixins) {
			ClassNode node = readClass(mixin);
			// Each mixin class is read once; an unreadable one is still listed, with the single
			// entry "?", so its presence is not lost.
			hooks.put(mixin, node == null ? Set.of("?") : hookedMethods(node, watched));
		}
		return hooks;
	}
	
	/**
	 * Reads a class file without its code from the class loader; null when it is unavailable.
	 */
	@Nullable
	private static ClassNode readClass(String className) {
		// Prefers the context class loader and falls back to the loader of this class when the
		// thread has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = IPMixinReport.class.getClassLoader();
		}
		try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
			if (in == null) {
				return null;
			}
			ClassNode node = new ClassNode();
			// SKIP_CODE is enough because only method names and annotations are inspected
			// afterwards.
			new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
			return node;
		} catch (IOException | RuntimeException e) {
			// only for display anyway so graceful is necessary
			return null;
		}
	}
	
	/**
	 * The watched methods that the mixin overwrites or names in the {@code method} selectors of
	 * its injectors.
	 */
	private static Set<String> hookedMethods(ClassNode mixin, Set<String> watched) {
		Set<String> hooked = new TreeSet<>();
		for (MethodNode method : mixin.methods) {
			// Both annotation lists are scanned, with null treated as empty, so an injector is
			// found whichever retention list ASM put it in.
			for (List<AnnotationNode> annotations : List.of(
				method.visibleAnnotations == null ? List.<AnnotationNode>of() : method.visibleAnnotations,
				method.invisibleAnnotations == null ? List.<AnnotationNode>of() : method.invisibleAnnotations
			)) {
				for (AnnotationNode annotation : annotations) {
					if ("Lorg/spongepowered/asm/mixin/Overwrite;".equals(annotation.desc)) {
						if (watched.contains(method.name)) {
							hooked.add(method.name);
						}
						// An @Overwrite replaces the method of the same name, so the mixin
						// method's own name is the hooked one and no selector parsing is needed.
						continue;
					}
					if (isInjector(annotation.desc)) {
						for (String selector : selectors(annotation)) {
							// Selectors may carry an owner and a descriptor; only the bare name is
							// compared with watched.
							String name = selectorName(selector);
							if (watched.contains(name)) {
								hooked.add(name);
							}
						}
					}
				}
			}
		}
		return hooked;
	}
	
	private static List<String> selectors(AnnotationNode annotation) {
		if (annotation.values != null) {
			for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
				// ASM stores annotation values as a flat name, value, name, value list, and an
				// array attribute as a List; a "method" value of any other type yields no
				// selectors.
				if ("method".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof List<?> list) {
					return list.stream().map(String::valueOf).toList();
				}
			}
		}
		return List.of();
	}
	
	/**
	 * Lpkg/Target;method(Lnet/minecraft/..;IF)V -> method
	 */
	private static String selectorName(String selector) {
		// Cuts the descriptor first, then anything up to the last ';', so "Lcom/a/B;render" gives
		// "render" and a plain "render" is returned unchanged.
		int paren = selector.indexOf('(');
		String head = paren < 0 ? selector : selector.substring(0, paren);
		int semicolon = head.lastIndexOf(';');
		return semicolon < 0 ? head : head.substring(semicolon + 1);
	}
	
	// called from IPOptionalModMixinPlugin.postApply
	static synchronized void applied(
		String targetClassName,
		ClassNode targetClass,
		String mixinClassName,
		IMixinInfo info
	) {
		try {
			// Only the mixin's own annotations are needed, so its class node is read without code;
			// a mixin with no tracked handler is never recorded and never appears in the report.
			List<String> handlers = handlers(info.getClassNode(ClassReader.SKIP_CODE));
			if (!handlers.isEmpty()) {
				PENDING.add(new Applied(modOf(targetClassName), mixinClassName, targetClass, handlers));
			}
		} catch (RuntimeException e) {
			// the report never breaks the game over a corrupt mixin class
			LOGGER.debug("[IPCompat] could not read {}", mixinClassName, e);
		}
	}
	
	private static String modOf(String targetClassName) {
		// The first prefix that matches wins; no key in MOD_BY_TARGET is a prefix of another, so
		// the unspecified iteration order of Map.ofEntries does not change the result.
		for (Map.Entry<String, String> entry : MOD_BY_TARGET.entrySet()) {
			if (targetClassName.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return "others";
	}
	
	/**
	 * A handler is any method of the mixin that carries one of the injector annotations
	 * without {@code expect = 0}.
	 */
	private static List<String> handlers(ClassNode mixin) {
		List<String> handlers = new ArrayList<>();
		for (MethodNode method : mixin.methods) {
			// A method becomes a handler when either annotation list holds a non-optional
			// injector.
			if (!isExpectedInjector(method.visibleAnnotations) && !isExpectedInjector(method.invisibleAnnotations)) {
				continue;
			}
			handlers.add(method.name);
		}
		return handlers;
	}
	
	/**
	 * An {@code expect = 0} hook is optional, so matching nothing would not mean breakage.
	 */
	private static boolean isExpectedInjector(List<AnnotationNode> annotations) {
		if (annotations == null) {
			return false;
		}
		for (AnnotationNode annotation : annotations) {
			if (INJECTORS.contains(annotation.desc)) {
				// Only the first injector annotation found in the list decides the result.
				return !isOptional(annotation);
			}
		}
		return false;
	}
	
	private static boolean isOptional(AnnotationNode annotation) {
		if (annotation.values != null) {
			for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
				// Integer.valueOf(0).equals matches only an int 0, so values ["method", [...],
				// "expect", 0] give true at i = 2, while expect = 1 or no expect gives false.
				if ("expect".equals(annotation.values.get(i)) && Integer.valueOf(0).equals(annotation.values.get(i + 1))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Logs the report.
	 */
	public static synchronized void report() {
		evaluate();
		summary().forEach(LOGGER::info);
	}
	
	/**
	 * The report lines: matched and total hooks per mod, then each handler that matched nothing.
	 */
	public static synchronized List<String> summary() {
		evaluate();
		// Keyed by mod name in a TreeMap so lines come out alphabetically; the array holds total
		// at index 0 and matched at index 1.
		Map<String, int[]> counts = new TreeMap<>();
		List<String> dead = new ArrayList<>();
		for (Map.Entry<String, Boolean> handler : MATCHED.entrySet()) {
			// Example: three handlers for one mod, two of them matched, gives [3, 2] and the line
			// "X: 2/3 hooks matched".
			int[] count = counts.computeIfAbsent(MOD_OF_HANDLER.get(handler.getKey()), mod -> new int[2]);
			count[0]++;
			if (handler.getValue()) {
				count[1]++;
			} else {
				dead.add(handler.getKey());
			}
		}
		List<String> lines = new ArrayList<>();
		counts.forEach((mod, count) -> lines.add("[IPCompat] %s: %d/%d hooks matched".formatted(mod, count[1], count[0])));
		// Sorted by the full mixin#handler key, then shortened after the last '.', so
		// "a.b.MixinFoo#bar" prints as "MixinFoo#bar".
		dead.stream().sorted()
			.forEach(handler -> lines.add("[IPCompat] matched nothing: " + shortName(handler)));
		return lines;
	}
	
	private static String shortName(String handler) {
		return handler.substring(handler.lastIndexOf('.') + 1);
	}
	
	/**
	 * Matches the pending handlers against the calls of their target classes and warns once for
	 * every handler that matched nothing.
	 */
	private static void evaluate() {
		// Caches called names per target node for this pass only; ClassNode does not override
		// equals, so the key is the node instance, and several mixins on one target share one
		// scan.
		Map<ClassNode, Set<String>> called = new LinkedHashMap<>();
		for (Applied applied : PENDING) {
			Set<String> names = called.computeIfAbsent(applied.target(), IPMixinReport::calledMethods);
			for (String handler : applied.handlers()) {
				String key = applied.mixin() + "#" + handler;
				String suffix = "$" + handler;
				// Mixin merges a handler under a generated name that ends in "$" plus the handler
				// name. For example, handler "onTick" gives suffix "$onTick", which matches
				// "handler$zza000$onTick" but not a bare "onTick".
				boolean matched = names.stream().anyMatch(name -> name.endsWith(suffix));
				// logicalOr keeps a handler matched if any of its targets calls it, so a mixin
				// applied to several classes is reported unmatched only when every target missed
				// it.
				MATCHED.merge(key, matched, Boolean::logicalOr);
				MOD_OF_HANDLER.put(key, applied.mod());
			}
		}
		// Clearing PENDING makes each applied mixin count once; later calls only re-read MATCHED,
		// so report() calling evaluate again through summary() changes nothing.
		PENDING.clear();
		for (Map.Entry<String, Boolean> handler : MATCHED.entrySet()) {
			// WARNED.add returns false for a key already warned, which limits each warning to one.
			if (!handler.getValue() && WARNED.add(handler.getKey())) {
				LOGGER.warn("[IPCompat] {} hook {} matched nothing: {} changed, or the hook is stale",
					MOD_OF_HANDLER.get(handler.getKey()), shortName(handler.getKey()), MOD_OF_HANDLER.get(handler.getKey())
				);
			}
		}
	}
	
	/**
	 * Every name a target class calls, plus the names it publishes as indy bootstrap targets
	 * (lambdas and method references are never called directly).
	 */
	private static Set<String> calledMethods(ClassNode target) {
		Set<String> names = new HashSet<>();
		for (MethodNode method : target.methods) {
			// Abstract and native methods have an empty instruction list, so getFirst returns null
			// and the loop does nothing; names are collected regardless of the call's owner class.
			for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
				if (instruction instanceof MethodInsnNode call) {
					names.add(call.name);
				} else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
					// Lambdas and method references reach their implementation only as a Handle
					// among the bootstrap arguments, so those handle names count as calls too.
					for (Object argument : dynamic.bsmArgs) {
						if (argument instanceof Handle handle) {
							names.add(handle.getName());
						}
					}
				}
			}
		}
		return names;
	}
}
