// Stand-in for Minecraft's StateDefinition: the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private StateDefinition() {}

    public static class Builder<O, S> {
        final List<Property<?>> properties = new ArrayList<>();

        /**
         * Adds without Minecraft's checks: a duplicate property name throws there but is accepted
         * here.
         */
        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public List<Property<?>> getProperties() {
            return properties;
        }
    }
}
