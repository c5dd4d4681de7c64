package com.prirevik.base;

import java.nio.ByteBuffer;

/**
 * REPLACEMENT of the imaging library's image (see README): pixels in a Buffer, laid out as an
 * Android Bitmap of the matching config (RGB_565 little-endian, RGBA8888 as R,G,B,A bytes), or
 * as the camera's YUV formats.
 */
public class Image {
    public enum Config {
        RGB_565(16), RGB_565_D(16), RGBA8888(32), GRAY1(1), YUV422_Y1UY2V(16), YVU_420SP(12);

        private final int mBits;

        Config(int bits) {
            mBits = bits;
        }

        public int getBitsPerPixel() {
            return mBits;
        }

        int bytesFor(Size size) {
            return (int) (((long) size.getWidth() * size.getHeight() * mBits + 7) / 8);
        }
    }

    private final Buffer mBuffer;
    private final Size mSize;
    private final Config mConfig;

    public Image(Size size, Config config) {
        this(new Buffer(config.bytesFor(size)), size, config);
    }

    /** Wraps the buffer, which may be larger than the pixels need. */
    public Image(Buffer buffer, Size size, Config config) {
        mBuffer = buffer;
        mSize = size.clone();
        mConfig = config;
    }

    public Size getDimensions() {
        return mSize.clone();
    }

    public Config getConfig() {
        return mConfig;
    }

    public ByteBuffer asBuffer() {
        return mBuffer.view();
    }

    /** The pixels as Android colour ints, row by row. */
    public int[] getArgb() {
        int w = mSize.getWidth();
        int h = mSize.getHeight();
        int[] argb = new int[w * h];
        ByteBuffer b = asBuffer();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                switch (mConfig) {
                    case RGB_565:
                    case RGB_565_D: {
                        int p = b.getShort(i * 2) & 0xffff;
                        int r = (p >> 11) & 0x1f, g = (p >> 5) & 0x3f, bl = p & 0x1f;
                        argb[i] = 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (bl << 3 | bl >> 2);
                        break;
                    }
                    case RGBA8888:
                        argb[i] = (b.get(i * 4 + 3) & 0xff) << 24 | (b.get(i * 4) & 0xff) << 16
                                | (b.get(i * 4 + 1) & 0xff) << 8 | (b.get(i * 4 + 2) & 0xff);
                        break;
                    case YUV422_Y1UY2V: {
                        int pair = (y * w + (x & ~1)) * 2;
                        argb[i] = yuv(b.get(pair + (x & 1) * 2) & 0xff, b.get(pair + 1) & 0xff, b.get(pair + 3) & 0xff);
                        break;
                    }
                    case YVU_420SP: {
                        int uv = w * h + (y / 2) * w + (x & ~1);
                        argb[i] = yuv(b.get(i) & 0xff, b.get(uv + 1) & 0xff, b.get(uv) & 0xff);
                        break;
                    }
                    default: {
                        int bit = (b.get(i / 8) >> (7 - i % 8)) & 1;
                        argb[i] = bit == 1 ? 0xffffffff : 0xff000000;
                    }
                }
            }
        }
        return argb;
    }

    /** Writes Android colour ints, row by row, in this image's layout. */
    public void setArgb(int[] argb) {
        int w = mSize.getWidth();
        int h = mSize.getHeight();
        ByteBuffer b = asBuffer();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = argb[i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                switch (mConfig) {
                    case RGB_565:
                    case RGB_565_D:
                        b.putShort(i * 2, (short) ((r >> 3) << 11 | (g >> 2) << 5 | (bl >> 3)));
                        break;
                    case RGBA8888:
                        b.put(i * 4, (byte) r).put(i * 4 + 1, (byte) g).put(i * 4 + 2, (byte) bl)
                                .put(i * 4 + 3, (byte) (c >>> 24));
                        break;
                    case YUV422_Y1UY2V: {
                        int pair = (y * w + (x & ~1)) * 2;
                        b.put(pair + (x & 1) * 2, (byte) luma(r, g, bl));
                        if ((x & 1) == 0) {
                            b.put(pair + 1, (byte) chromaU(r, g, bl)).put(pair + 3, (byte) chromaV(r, g, bl));
                        }
                        break;
                    }
                    case YVU_420SP: {
                        b.put(i, (byte) luma(r, g, bl));
                        if ((x & 1) == 0 && (y & 1) == 0) {
                            int uv = w * h + (y / 2) * w + x;
                            b.put(uv, (byte) chromaV(r, g, bl)).put(uv + 1, (byte) chromaU(r, g, bl));
                        }
                        break;
                    }
                    default: {
                        int index = i / 8;
                        int mask = 1 << (7 - i % 8);
                        int old = b.get(index);
                        b.put(index, (byte) (luma(r, g, bl) >= 128 ? old | mask : old & ~mask));
                    }
                }
            }
        }
    }

    private static int luma(int r, int g, int b) {
        return clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
    }

    private static int chromaU(int r, int g, int b) {
        return clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
    }

    private static int chromaV(int r, int g, int b) {
        return clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
    }

    private static int yuv(int y, int u, int v) {
        int c = y - 16, d = u - 128, e = v - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
