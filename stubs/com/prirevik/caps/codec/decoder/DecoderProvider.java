package com.prirevik.caps.codec.decoder;

import com.prirevik.caps.Decoder;
import com.prirevik.stream.Stream;

/** Part of the imaging-library REPLACEMENT (see README): makes decoders for one format. */
public abstract class DecoderProvider {
    abstract boolean accepts(byte[] head);

    abstract Decoder create(Stream stream);
}
