package com.prirevik.caps.codec.encoder;

import android.graphics.Bitmap;
import com.prirevik.caps.Encoder;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Session;
import java.util.Arrays;

/** REPLACEMENT (see README): renders the viewport into a Bitmap, stretched, or letterboxed. */
public class BitmapEncoder extends Encoder {
    private final Bitmap mBitmap;
    private final boolean mKeepAspect;

    public BitmapEncoder(Bitmap bitmap, boolean keepAspect) {
        mBitmap = bitmap;
        mKeepAspect = keepAspect;
    }

    @Override
    public void encode(Session session) {
        int w = mBitmap.getWidth(), h = mBitmap.getHeight();
        Raster source = session.raster();
        int[] out = new int[w * h];
        if (!mKeepAspect) {
            out = source.scale(w, h, false).argb;
        } else {
            float s = Math.min((float) w / source.width, (float) h / source.height);
            int sw = Math.max(1, Math.round(source.width * s)), sh = Math.max(1, Math.round(source.height * s));
            Raster fitted = source.scale(sw, sh, false);
            Arrays.fill(out, 0xff000000);
            int x0 = (w - sw) / 2, y0 = (h - sh) / 2;
            for (int y = 0; y < sh && y0 + y < h; y++) {
                System.arraycopy(fitted.argb, y * sw, out, (y0 + y) * w + x0, Math.min(sw, w - x0));
            }
        }
        mBitmap.setPixels(out, 0, w, 0, 0, w, h);
    }
}
