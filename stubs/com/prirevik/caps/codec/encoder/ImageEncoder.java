package com.prirevik.caps.codec.encoder;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.Encoder;
import com.prirevik.caps.Session;

/** REPLACEMENT (see README): renders the viewport, stretched, into an Image in its layout. */
public class ImageEncoder extends Encoder {
    private final Image mImage;

    public ImageEncoder(Image image) {
        mImage = image;
    }

    @Override
    public void encode(Session session) {
        Size size = mImage.getDimensions();
        mImage.setArgb(session.raster().scale(size.getWidth(), size.getHeight(), false).argb);
    }
}
