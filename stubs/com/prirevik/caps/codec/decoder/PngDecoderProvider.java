package com.prirevik.caps.codec.decoder;

import com.prirevik.caps.Decoder;
import com.prirevik.stream.Stream;

/** REPLACEMENT (see README): PNG, by its 89 'P' 'N' 'G' signature. */
public class PngDecoderProvider extends DecoderProvider {
    @Override
    boolean accepts(byte[] head) {
        return head.length > 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
    }

    @Override
    Decoder create(Stream stream) {
        return new PngDecoder(stream);
    }
}
