// Stand-in for NeoForge's IExtensionPoint: the marker of what a mod container can carry.
package net.neoforged.fml;

public interface IExtensionPoint {
}
