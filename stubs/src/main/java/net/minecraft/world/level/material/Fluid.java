// Stand-in for Minecraft's Fluid: a kind of fluid, named.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;

    public Fluid(String name) {
        this.name = name;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    @Override
    public String toString() {
        return name;
    }
}
