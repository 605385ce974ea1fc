// Stand-in for Sodium Dynamic Lights' main class: the registered light sources, and the dynamic
// light level at a block, the brightest of what each source gives there (fading linearly to
// nothing at MAX_RADIUS blocks).
package toni.sodiumdynamiclights;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.core.BlockPos;

public class SodiumDynamicLights {
    private static final double MAX_RADIUS = 7.75;
    private static final double MAX_RADIUS_SQUARED = MAX_RADIUS * MAX_RADIUS;
    private static final SodiumDynamicLights INSTANCE = new SodiumDynamicLights();

    private final Set<DynamicLightSource> dynamicLightSources = new HashSet<>();
    private final ReentrantReadWriteLock lightSourcesLock = new ReentrantReadWriteLock();

    public static SodiumDynamicLights get() {
        return INSTANCE;
    }

    public void addLightSource(DynamicLightSource source) {
        underWriteLock(() -> dynamicLightSources.add(source));
    }

    /**
     * Removing here only drops the source from the set, unlike Sodium Dynamic Lights, which also
     * resets the source's light and schedules the chunks it lit for rebuild.
     */
    public void removeLightSource(DynamicLightSource source) {
        underWriteLock(() -> dynamicLightSources.remove(source));
    }

    private void underWriteLock(Runnable change) {
        lightSourcesLock.writeLock().lock();
        try {
            change.run();
        } finally {
            lightSourcesLock.writeLock().unlock();
        }
    }

    public double getDynamicLightLevel(BlockPos pos) {
        double result = 0;
        lightSourcesLock.readLock().lock();
        try {
            for (DynamicLightSource source : dynamicLightSources) {
                result = maxDynamicLightLevel(pos, source, result);
            }
        } finally {
            lightSourcesLock.readLock().unlock();
        }
        return Math.min(result, 15);
    }

    public static double maxDynamicLightLevel(BlockPos pos, DynamicLightSource source, double currentLightLevel) {
        int luminance = source.sdl$getLuminance();
        if (luminance > 0) {
            double dx = pos.getX() - source.sdl$getDynamicLightX() + 0.5;
            double dy = pos.getY() - source.sdl$getDynamicLightY() + 0.5;
            double dz = pos.getZ() - source.sdl$getDynamicLightZ() + 0.5;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared <= MAX_RADIUS_SQUARED) {
                double lightLevel = (1.0 - Math.sqrt(distanceSquared) / MAX_RADIUS) * luminance;
                return Math.max(lightLevel, currentLightLevel);
            }
        }
        return currentLightLevel;
    }
}
