/*
 * Adds two per-instance fields to Create's carriage contraption behind IPCarriageCrossingHolder,
 * with plain getters and setters and no other logic. Callers cast a contraption to the interface
 * to read or set them.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.CarriageContraption;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import velretix.imm_ptl.core.compat.create_integration.IPCarriageCrossingHolder;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;

/** A carriage contraption carries its portal crossing and the cut key its client model was built for. */
@Mixin(value = CarriageContraption.class, remap = false)
public class MixinCarriageContraption_CrossingHolder implements IPCarriageCrossingHolder {
    /**
     * Null until a crossing is set, and set back to null to clear it; the getter then returns
     * null.
     */
    @Unique
    @Nullable
    private IPCreateCarriageCrossing.Crossing ip_crossing;
    /**
     * Starts at Long.MAX_VALUE, so a fresh contraption reports that value until a key is stored.
     */
    @Unique
    private long ip_renderedKey = Long.MAX_VALUE;

    @Override
    public IPCreateCarriageCrossing.Crossing ip_getCrossing() {
        return ip_crossing;
    }

    @Override
    public void ip_setCrossing(@Nullable IPCreateCarriageCrossing.Crossing crossing) {
        ip_crossing = crossing;
    }

    @Override
    public long ip_getRenderedKey() {
        return ip_renderedKey;
    }

    /**
     * Stores the key as given, with no check against the value held before.
     */
    @Override
    public void ip_setRenderedKey(long key) {
        ip_renderedKey = key;
    }
}
