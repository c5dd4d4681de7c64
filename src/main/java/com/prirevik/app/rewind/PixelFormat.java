/*
 * Maps four Android pixel and image format constants to the matching library configs, and reports
 * bits per pixel through the config.
 */
package com.prirevik.app.rewind;

import com.prirevik.base.Image;

/** Android pixel formats as the imaging library's image configs. */
public class PixelFormat {
    public static Image.Config translateToPrirevikImageConfig(int androidFormat) {
        switch (androidFormat) {
            case android.graphics.PixelFormat.RGB_565: return Image.Config.RGB_565;
            case android.graphics.PixelFormat.RGBA_8888: return Image.Config.RGBA8888;
            case android.graphics.ImageFormat.NV21: return Image.Config.YVU_420SP;
            case android.graphics.ImageFormat.YUY2: return Image.Config.YUV422_Y1UY2V;
            // Any other format is rejected rather than mapped to a default.
            default: throw new IllegalArgumentException("pixel format " + androidFormat);
        }
    }

    public static int getBitsPerPixel(Image.Config config) {
        return config.getBitsPerPixel();
    }
}
