// Stand-in for Simulated's EndSeaPhysics: the physics of a level's End sea, the dense layer ships
// float on; of it only the sign of its depth gradient (how its depth changes with height) is read.
package dev.simulated_team.simulated.content.end_sea;

public record EndSeaPhysics(double depthGradient) {
}
