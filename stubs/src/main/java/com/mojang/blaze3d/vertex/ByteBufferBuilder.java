// Stand-in for Blaze3D's ByteBufferBuilder: the memory a BufferBuilder writes to (its capacity only).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void close() {
    }
}
