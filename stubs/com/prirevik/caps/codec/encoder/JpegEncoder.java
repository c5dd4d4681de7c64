package com.prirevik.caps.codec.encoder;

import android.graphics.Bitmap;
import com.prirevik.base.Size;
import com.prirevik.caps.Encoder;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Session;
import com.prirevik.stream.Stream;
import java.io.ByteArrayOutputStream;

/**
 * REPLACEMENT (see README): renders the viewport, stretched to the size, as a baseline JPEG into
 * the stream, with the session's EXIF segment right after SOI when it has one.
 */
public class JpegEncoder extends Encoder {
    private final Stream mStream;
    private final Size mSize;
    private float mQuality = 0.9f;

    public JpegEncoder(Stream stream, Size size) {
        mStream = stream;
        mSize = size.clone();
    }

    public void setJpegQuality(float quality) {
        mQuality = quality;
    }

    @Override
    public void encode(Session session) {
        int w = mSize.getWidth(), h = mSize.getHeight();
        if (w <= 0 || h <= 0) {
            mStream.write(new byte[0]);
            return;
        }
        Raster raster = session.raster().scale(w, h, false);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(raster.argb, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.round(mQuality * 100), out);
        byte[] jpeg = out.toByteArray();
        byte[] exif = session.getExif();
        if (exif != null) {
            ByteArrayOutputStream withExif = new ByteArrayOutputStream();
            withExif.write(jpeg, 0, 2);
            withExif.write(exif, 0, exif.length);
            int rest = 2;
            // Any APP1 the codec wrote gives way to the session's.
            if ((jpeg[2] & 0xff) == 0xff && (jpeg[3] & 0xff) == 0xe1) {
                rest = 4 + ((jpeg[4] & 0xff) << 8 | (jpeg[5] & 0xff));
            }
            withExif.write(jpeg, rest, jpeg.length - rest);
            jpeg = withExif.toByteArray();
        }
        mStream.write(jpeg);
    }
}
