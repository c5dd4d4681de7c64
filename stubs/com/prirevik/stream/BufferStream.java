package com.prirevik.stream;

import com.prirevik.base.Buffer;

/** REPLACEMENT (see README): a stream over a Buffer; writes start at the given offset. */
public class BufferStream extends Stream {
    private final Buffer mBuffer;
    private final int mOffset;

    public BufferStream(Buffer buffer, int offset) {
        mBuffer = buffer;
        mOffset = offset;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    @Override
    public byte[] readAll() {
        return mBuffer.toByteArray();
    }

    @Override
    public void write(byte[] bytes) {
        mBuffer.write(mOffset, bytes);
    }
}
