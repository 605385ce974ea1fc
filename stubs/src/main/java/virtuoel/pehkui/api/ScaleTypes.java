// Stand-in for Pehkui's ScaleTypes: its scale types. Each keeps its own per-entity scales; only
// the modifiers a mod adds to a type combine it with another.
package virtuoel.pehkui.api;

public final class ScaleTypes {
    public static final ScaleType BASE = ScaleType.Builder.create().build();
    public static final ScaleType THIRD_PERSON = ScaleType.Builder.create().build();
    public static final ScaleType BLOCK_REACH = ScaleType.Builder.create().build();
    public static final ScaleType MOTION = ScaleType.Builder.create().build();

    // The types the width, height and reach modifiers read.
    static final ScaleType WIDTH = ScaleType.Builder.create().build();
    static final ScaleType HEIGHT = ScaleType.Builder.create().build();
    static final ScaleType REACH = ScaleType.Builder.create().build();

    private ScaleTypes() {}
}
