package com.prirevik.caps.strobe;

import com.prirevik.base.Color;
import com.prirevik.base.Image;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Session;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * REPLACEMENT of the imaging library's strobe engine (see README): from frames of a still camera,
 * the background is the per-pixel median, each frame's moving objects are the connected regions
 * that differ from it, and the output blends the chosen objects over a chosen frame.
 */
public class Strobe {
    private static final int THRESHOLD = 40;
    private static final int MIN_PIXELS = 16;

    private final List<Session> mSessions = new ArrayList<Session>();
    private final List<Raster> mFrames = new ArrayList<Raster>();
    private final List<List<Rect>> mObjects = new ArrayList<List<Rect>>();
    private final List<List<boolean[]>> mMasks = new ArrayList<List<boolean[]>>();
    private float[] mBlend;
    private final ResultDecoder mDecoder = new ResultDecoder();

    /** The blended picture. */
    private static class ResultDecoder extends Decoder {
        private Raster mResult;

        void set(Raster result) {
            mResult = result;
            invalidate();
        }

        @Override
        protected Raster decode() {
            return mResult;
        }
    }

    public void addSession(Session session) {
        mSessions.add(session);
    }

    public void analyze() {
        mFrames.clear();
        for (Session s : mSessions) mFrames.add(s.raster());
        Raster first = mFrames.get(0);
        int w = first.width, h = first.height, n = mFrames.size();
        int[] background = new int[w * h];
        int[] channel = new int[n];
        for (int i = 0; i < w * h; i++) {
            int c = 0xff000000;
            for (int shift = 0; shift < 24; shift += 8) {
                for (int f = 0; f < n; f++) channel[f] = (mFrames.get(f).argb[i] >> shift) & 0xff;
                Arrays.sort(channel);
                c |= channel[n / 2] << shift;
            }
            background[i] = c;
        }
        mObjects.clear();
        mMasks.clear();
        for (Raster frame : mFrames) {
            boolean[] moving = new boolean[w * h];
            for (int i = 0; i < w * h; i++) moving[i] = distance(frame.argb[i], background[i]) > THRESHOLD;
            List<Rect> rects = new ArrayList<Rect>();
            List<boolean[]> masks = new ArrayList<boolean[]>();
            boolean[] seen = new boolean[w * h];
            for (int start = 0; start < w * h; start++) {
                if (!moving[start] || seen[start]) continue;
                boolean[] mask = new boolean[w * h];
                int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
                ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
                queue.add(start);
                seen[start] = true;
                while (!queue.isEmpty()) {
                    int p = queue.poll();
                    mask[p] = true;
                    count++;
                    int x = p % w, y = p / w;
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                    int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                    for (int q : next) {
                        if (q >= 0 && moving[q] && !seen[q]) {
                            seen[q] = true;
                            queue.add(q);
                        }
                    }
                }
                if (count >= MIN_PIXELS) {
                    rects.add(new Rect(minX, minY, maxX - minX + 1, maxY - minY + 1));
                    masks.add(mask);
                }
            }
            mObjects.add(rects);
            mMasks.add(masks);
        }
        mBlend = new float[n];
    }

    private static int distance(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    public Rect[] getObjects(int frame) {
        return mObjects.get(frame).toArray(new Rect[0]);
    }

    /** The object's mask within its rectangle, in the colour; transparent elsewhere. */
    public void getObjectImage(int frame, Rect rect, Image dst, Color color) {
        int w = mFrames.get(frame).width;
        int[] out = new int[rect.getWidth() * rect.getHeight()];
        for (boolean[] mask : mMasks.get(frame)) {
            for (int y = 0; y < rect.getHeight(); y++) {
                for (int x = 0; x < rect.getWidth(); x++) {
                    int sx = rect.getX() + x, sy = rect.getY() + y;
                    if (sx >= 0 && sy >= 0 && sx < w && sy * w + sx < mask.length && mask[sy * w + sx]) {
                        out[y * rect.getWidth() + x] = color.toArgb();
                    }
                }
            }
        }
        Size size = dst.getDimensions();
        if (size.getWidth() * size.getHeight() == out.length) dst.setArgb(out);
    }

    public void setBlendValue(int frame, float value) {
        mBlend[frame] = value;
    }

    /** The base frame with every frame's objects laid over it at their opacity. */
    public void blend(int baseFrame) {
        Raster base = mFrames.get(baseFrame);
        int[] out = base.argb.clone();
        for (int f = 0; f < mFrames.size(); f++) {
            if (mBlend[f] <= 0) continue;
            Raster frame = mFrames.get(f);
            for (boolean[] mask : mMasks.get(f)) {
                for (int i = 0; i < out.length; i++) {
                    if (mask[i]) out[i] = Raster.mix(out[i], frame.argb[i], mBlend[f]);
                }
            }
        }
        mDecoder.set(new Raster(out, base.width, base.height));
    }

    public Decoder getDecoder() {
        return mDecoder;
    }
}
