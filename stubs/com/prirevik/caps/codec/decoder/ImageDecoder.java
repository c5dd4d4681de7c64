package com.prirevik.caps.codec.decoder;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;

/** REPLACEMENT (see README): an Image as a picture source. */
public class ImageDecoder extends Decoder {
    private final Image mImage;

    public ImageDecoder(Image image) {
        mImage = image;
    }

    @Override
    protected Raster decode() {
        Size size = mImage.getDimensions();
        return new Raster(mImage.getArgb(), size.getWidth(), size.getHeight());
    }
}
