// Stand-in for Sodium Dynamic Lights' DynamicLightSource: something that lights the blocks
// around it, where it is and how bright.
package toni.sodiumdynamiclights;

public interface DynamicLightSource {
    double sdl$getDynamicLightX();

    double sdl$getDynamicLightY();

    double sdl$getDynamicLightZ();

    int sdl$getLuminance();
}
