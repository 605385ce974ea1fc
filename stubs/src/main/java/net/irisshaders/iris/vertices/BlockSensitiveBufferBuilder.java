// Stand-in for Iris's BlockSensitiveBufferBuilder: a buffer builder told which block its vertices belong to.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void beginBlock(int block, byte renderType, byte blockEmission, int localPosX, int localPosY, int localPosZ);

    void ignoreMidBlock(boolean ignore);

    void endBlock();
}
