package com.prirevik.stream;

import java.io.IOException;

/** REPLACEMENT of the imaging library's byte source and sink (see README). */
public abstract class Stream {
    /** All the bytes, read from the start each time. */
    public abstract byte[] readAll();

    /** Replaces what follows the stream's start offset with these bytes. */
    public abstract void write(byte[] bytes);

    public void close() throws IOException {
    }
}
