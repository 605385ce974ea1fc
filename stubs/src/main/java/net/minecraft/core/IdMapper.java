// Stand-in for Minecraft's IdMapper: the numeric ids of a registry's values (handed to codecs only).
package net.minecraft.core;

public class IdMapper<T> {
}
