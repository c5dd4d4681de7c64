package com.prirevik.caps.codec.decoder;

import com.prirevik.caps.Decoder;
import com.prirevik.stream.Stream;

/** REPLACEMENT (see README): JPEG, by its FF D8 signature. */
public class JpegDecoderProvider extends DecoderProvider {
    @Override
    boolean accepts(byte[] head) {
        return head.length > 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8;
    }

    @Override
    Decoder create(Stream stream) {
        return new JpegDecoder(stream);
    }
}
