// Stand-in for Sable's SableEventPublishPlatform: where Sable publishes its physics events to the
// loader's event bus. No other mod listens in the stand-in, so the events go nowhere.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

public final class SableEventPublishPlatform {
    public static final SableEventPublishPlatform INSTANCE = new SableEventPublishPlatform();

    private SableEventPublishPlatform() {
    }

    public void prePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
    }

    public void postPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
    }
}
