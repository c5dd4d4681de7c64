package com.prirevik.caps.codec.decoder;

import com.prirevik.base.Color;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;
import java.util.Arrays;

/** REPLACEMENT (see README): a picture of one colour. */
public class ColorDecoder extends Decoder {
    private final Color mColor;
    private final Size mSize;

    public ColorDecoder(Color color, Size size) {
        mColor = color;
        mSize = size.clone();
    }

    @Override
    public Size getDimensions() {
        return mSize.clone();
    }

    @Override
    protected Raster decode() {
        int[] argb = new int[mSize.getWidth() * mSize.getHeight()];
        Arrays.fill(argb, mColor.toArgb());
        return new Raster(argb, mSize.getWidth(), mSize.getHeight());
    }
}
