package com.prirevik.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * REPLACEMENT of the imaging library's byte block (see README): direct memory holding
 * {@link #getSize()} bytes, grown by writers.
 */
public class Buffer {
    private ByteBuffer mData;
    private int mSize;

    public Buffer(int size) {
        mData = ByteBuffer.allocateDirect(Math.max(size, 1)).order(ByteOrder.LITTLE_ENDIAN);
        mSize = size;
    }

    /** A copy of the array. */
    public Buffer(byte[] data) {
        this(data.length);
        mData.put(0, data);
    }

    /** A copy of bytes [0, limit) of the buffer, wherever its position is. */
    public Buffer(ByteBuffer data) {
        this(data.limit());
        ByteBuffer source = data.duplicate();
        source.position(0);
        mData.put(source);
        mData.clear();
    }

    public static Buffer createDirect(ByteBuffer data) {
        return new Buffer(data);
    }

    public int getSize() {
        return mSize;
    }

    public void get(byte[] dst, int dstOffset, int srcOffset, int length) {
        mData.get(srcOffset, dst, dstOffset, length);
    }

    /** All the bytes, as a fresh view: position 0, limit the size. */
    public ByteBuffer view() {
        ByteBuffer view = mData.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        view.clear().limit(mSize);
        return view;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[mSize];
        mData.get(0, bytes, 0, mSize);
        return bytes;
    }

    /** Writes the bytes at the offset, growing as needed; the size ends after them. */
    public synchronized void write(int offset, byte[] bytes) {
        int end = offset + bytes.length;
        if (end > mData.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(end).order(ByteOrder.LITTLE_ENDIAN);
            grown.put(0, mData, 0, Math.min(mSize, mData.capacity()));
            mData = grown;
        }
        mData.put(offset, bytes);
        mSize = end;
    }
}
