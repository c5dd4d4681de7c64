/*
 * Converts raw pixel bytes of one size and config into a new image of another. It does this by
 * running a session from a decoder over the source to an encoder that writes into the result.
 */
package com.prirevik.app.rewind;

import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.ImageDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;

/** Pixel data converted between sizes and configs. */
public class ImageUtils {
    public static Image convert(byte[] data, Size srcSize, Image.Config srcConfig, Size dstSize,
            Image.Config dstConfig) {
        Image dst = new Image(dstSize, dstConfig);
        Iterator render = new Session(new ImageDecoder(new Image(new Buffer(data), srcSize, srcConfig)))
                .render(new ImageEncoder(dst));
        try {
            render.step(0);
        } catch (Exception e) {
            // Any failure of the render is rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
        return dst;
    }
}
