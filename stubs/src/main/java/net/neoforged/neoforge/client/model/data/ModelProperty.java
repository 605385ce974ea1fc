// Stand-in for NeoForge's ModelProperty: a key of a value in a block's model data.
package net.neoforged.neoforge.client.model.data;

public final class ModelProperty<T> {
}
