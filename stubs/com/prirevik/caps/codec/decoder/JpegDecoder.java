package com.prirevik.caps.codec.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;
import com.prirevik.stream.Stream;

/**
 * REPLACEMENT of the imaging library's JPEG decoder (see README): the size comes from the frame
 * header, the pixels from Android's BitmapFactory, without the EXIF orientation.
 */
public class JpegDecoder extends Decoder {
    public enum DecodeMode {
        QUALITY, SPEED
    }

    private final Stream mStream;
    private final byte[] mBytes;
    private final Size mSize;

    JpegDecoder(Stream stream) {
        mStream = stream;
        mBytes = stream.readAll();
        mSize = frameSize(mBytes);
    }

    public static Iterator create(final Stream stream) {
        return new Iterator(() -> new JpegDecoder(stream));
    }

    /** The width and height of the first start-of-frame segment. */
    static Size frameSize(byte[] b) {
        if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
            throw new IllegalArgumentException("not a JPEG");
        }
        int i = 2;
        while (i + 9 < b.length) {
            if ((b[i] & 0xff) != 0xff) throw new IllegalArgumentException("bad JPEG marker");
            int marker = b[i + 1] & 0xff;
            int length = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new Size((b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff));
            }
            i += 2 + length;
        }
        throw new IllegalArgumentException("no JPEG frame");
    }

    public Stream getStream() {
        return mStream;
    }

    public void setDecodeMode(DecodeMode mode) {
    }

    public void setPrefetchEnabled(boolean enabled) {
    }

    @Override
    public Size getDimensions() {
        return mSize.clone();
    }

    @Override
    protected Raster decode() {
        return decodeBitmap(mBytes);
    }

    static Raster decodeBitmap(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IllegalArgumentException("undecodable picture");
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        return new Raster(argb, w, h);
    }
}
