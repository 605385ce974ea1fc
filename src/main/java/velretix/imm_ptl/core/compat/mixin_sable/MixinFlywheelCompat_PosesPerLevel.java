/*
 * Redirects every read of Flywheel compat's static RENDER_POSES field to a table chosen per level.
 * Methods that receive a level use that level's table. getInfo has no level argument, so it uses
 * IPSablePlotPoses.visualLevel(). When getInfo still finds nothing, an entry is built on demand.
 * createRenderInfo's own read is redirected to the same per-level table, so the new entry is
 * stored where the repeated lookup looks.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.compatibility.flywheel.FlywheelCompatNeoForge;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_integration.IPSablePlotPoses;

// Flywheel's sable compat keeps render poses in one static table; every access to it
// is redirected to a per-level table from IPSablePlotPoses.tableOf(level).
@Mixin(value = FlywheelCompatNeoForge.class, remap = false)
public class MixinFlywheelCompat_PosesPerLevel {
    /**
     * Field descriptor of RENDER_POSES; each injector below targets reads of this field.
     */
    private static final String TABLE =
        "Ldev/ryanhcode/sable/neoforge/compatibility/flywheel/FlywheelCompatNeoForge;"
            + "RENDER_POSES:Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;";

    // these methods receive the level as an argument
    @ModifyExpressionValue(
        method = { "preVisualizationFrame", "createRenderInfo" },
        at = @At(value = "FIELD", target = TABLE)
    )
    private static Long2ObjectMap<FlywheelCompatNeoForge.SubLevelFlwRenderState> ip_tableOfLevel(
        Long2ObjectMap<FlywheelCompatNeoForge.SubLevelFlwRenderState> table,
        @Local(argsOnly = true) Level level
    ) {
        // The static table value passed in is ignored and the level's own table is returned
        // instead.
        return IPSablePlotPoses.tableOf(level);
    }

    // getInfo has no level argument, so the level currently being visualized is used
    @ModifyExpressionValue(
        method = "getInfo",
        at = @At(value = "FIELD", target = TABLE)
    )
    private static Long2ObjectMap<FlywheelCompatNeoForge.SubLevelFlwRenderState> ip_tableOfVisual(
        Long2ObjectMap<FlywheelCompatNeoForge.SubLevelFlwRenderState> table
    ) {
        Level level = IPSablePlotPoses.visualLevel();
        // With no level being visualized, the static table is read unchanged.
        return level == null ? table : IPSablePlotPoses.tableOf(level);
    }

    // creates the entry on demand when the per-level table has none for this plot yet
    @Inject(method = "getInfo", at = @At("RETURN"), cancellable = true)
    private static void ip_makeMissingEntry(long plotCoord, CallbackInfoReturnable<FlywheelCompatNeoForge.SubLevelFlwRenderState> cir) {
        Level level = IPSablePlotPoses.visualLevel();
        // Acts only when the lookup found no entry and a level is being visualized.
        if (cir.getReturnValue() != null) return;
        if (level == null) return;

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // plotCoord is a packed ChunkPos long whose x and z select the sub-level. A missing
        // container or sub-level leaves the null result in place.
        SubLevel ship = container == null
            ? null
            : container.getSubLevel(ChunkPos.getX(plotCoord), ChunkPos.getZ(plotCoord));
        if (ship != null) {
            // Because createRenderInfo's table read is also redirected, the new entry lands in
            // tableOf(level), and the get right after returns it.
            FlywheelCompatNeoForge.createRenderInfo(level, ship);
            cir.setReturnValue(IPSablePlotPoses.<FlywheelCompatNeoForge.SubLevelFlwRenderState>tableOf(level).get(plotCoord));
        }
    }
}
