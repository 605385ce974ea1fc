// Stand-in for Minecraft's CollisionContext: who a shape is judged for; only the empty context
// (no entity) is used.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
