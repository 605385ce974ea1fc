/*
 * Moves one side of a portal over time, as a delta from that side's reference state. Drivers are
 * saved with toTag, whose "type" entry names the reader registered with registerDeserializer;
 * deserialize reads a saved driver back when a portal loads.
 */
package velretix.imm_ptl.core.portal.animation;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PortalAnimationDriver {
    /**
     * Registers the reader for saved drivers whose "type" is the id; a later one replaces it.
     */
    static void registerDeserializer(ResourceLocation id, Function<CompoundTag, PortalAnimationDriver> reader) {
        PortalAnimationDriverRegistry.READERS.put(id, reader);
    }
    
    /**
     * The driver a tag from toTag describes, or null when its "type" has no registered reader.
     */
    static @Nullable PortalAnimationDriver deserialize(CompoundTag tag) {
        ResourceLocation type = ResourceLocation.tryParse(tag.getString("type"));
        Function<CompoundTag, PortalAnimationDriver> reader =
            type == null ? null : PortalAnimationDriverRegistry.READERS.get(type);
        return reader == null ? null : reader.apply(tag);
    }
    
    /** The saved driver; must hold "type" = the id its reader is registered under. */
    CompoundTag toTag();
    
    /** The side's change at this moment, and whether the driver is finished. */
    @NotNull AnimationResult getAnimationResult(long tickTime, float partialTicks, AnimationContext context);
    
    /** The change to leave the side with when the animation is ended early; null = none. */
    @Nullable DeltaUnilateralPortalState getEndingResult(long tickTime, AnimationContext context);
    
    /** A line describing the driver for players. */
    Component getInfo();
}
