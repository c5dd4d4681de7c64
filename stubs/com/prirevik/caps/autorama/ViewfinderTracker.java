package com.prirevik.caps.autorama;

import com.prirevik.base.Image;
import com.prirevik.base.Point;
import com.prirevik.base.Size;

/**
 * REPLACEMENT of the imaging library's viewfinder tracker (see README): the camera's shift since
 * the first frame, from a small exhaustive search on reduced grey images.
 */
public class ViewfinderTracker {
    private static final int REDUCE = 4;
    private static final int RANGE = 8;

    private final Size mSize;
    private int[] mFirst;
    private int mWidth;
    private int mHeight;

    public ViewfinderTracker(Size size) {
        mSize = size.clone();
    }

    public Transform track(Image image) {
        int[] grey = reduce(image);
        if (mFirst == null) {
            mFirst = grey;
            return new Transform(new Point(0, 0));
        }
        int bestX = 0, bestY = 0;
        long best = Long.MAX_VALUE;
        for (int dy = -RANGE; dy <= RANGE; dy++) {
            for (int dx = -RANGE; dx <= RANGE; dx++) {
                long cost = 0;
                int n = 0;
                for (int y = Math.max(0, -dy); y < Math.min(mHeight, mHeight - dy); y++) {
                    for (int x = Math.max(0, -dx); x < Math.min(mWidth, mWidth - dx); x++) {
                        cost += Math.abs(mFirst[y * mWidth + x] - grey[(y + dy) * mWidth + x + dx]);
                        n++;
                    }
                }
                if (n > 0 && cost * 1000 / n < best) {
                    best = cost * 1000 / n;
                    bestX = dx;
                    bestY = dy;
                }
            }
        }
        return new Transform(new Point(bestX * REDUCE, bestY * REDUCE));
    }

    private int[] reduce(Image image) {
        Size size = image.getDimensions();
        if (!size.equals(mSize)) throw new IllegalArgumentException("frame " + size + ", tracker " + mSize);
        int[] argb = image.getArgb();
        mWidth = size.getWidth() / REDUCE;
        mHeight = size.getHeight() / REDUCE;
        int[] grey = new int[mWidth * mHeight];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int c = argb[y * REDUCE * size.getWidth() + x * REDUCE];
                grey[y * mWidth + x] = ((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff);
            }
        }
        return grey;
    }
}
