package com.android.hwcamera;

import java.util.HashMap;

/** Maps the JPEG quality setting ("superfine", "fine", "normal" or a number) to a quality number. */
public class JpegEncodingQualityMappings {
    private static final int DEFAULT_QUALITY = 85;
    private static final HashMap<String, Integer> mHashMap = new HashMap<String, Integer>();

    static {
        mHashMap.put("normal", 70);
        mHashMap.put("fine", 85);
        mHashMap.put("superfine", 95);
    }

    public static int getQualityNumber(String jpegQuality) {
        Integer quality = mHashMap.get(jpegQuality);
        if (quality != null) return quality;
        try {
            return Integer.parseInt(jpegQuality);
        } catch (NumberFormatException e) {
            return DEFAULT_QUALITY;
        }
    }
}
