// Stand-in for Sway's SwayEngine: the plant-sway simulation, one step a call to update; it keeps
// how many steps it ran.
package com.github.razorplay01.sway.client;

public final class SwayEngine {
    private static long steps;

    private SwayEngine() {
    }

    public static void update() {
        steps++;
    }

    public static long steps() {
        return steps;
    }
}
