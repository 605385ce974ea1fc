// Stand-in for Minecraft's block-state Property: a named property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    /** The value of this property written as the name, if it has one. */
    public java.util.Optional<T> getValue(String name) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(name)).findFirst();
    }

    /** The name a value is written as. */
    public String getName(T value) {
        return value instanceof net.minecraft.util.StringRepresentable named ? named.getSerializedName() : value.toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
