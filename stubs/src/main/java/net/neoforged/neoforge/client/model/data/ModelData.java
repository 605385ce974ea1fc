// Stand-in for NeoForge's ModelData: extra data a block hands its model; the stand-in's is empty.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
