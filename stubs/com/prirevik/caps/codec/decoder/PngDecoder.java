package com.prirevik.caps.codec.decoder;

import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;
import com.prirevik.stream.Stream;

/** Part of the imaging-library REPLACEMENT (see README): a PNG picture, through BitmapFactory. */
public class PngDecoder extends Decoder {
    private final byte[] mBytes;

    PngDecoder(Stream stream) {
        mBytes = stream.readAll();
    }

    @Override
    protected Raster decode() {
        return JpegDecoder.decodeBitmap(mBytes);
    }
}
