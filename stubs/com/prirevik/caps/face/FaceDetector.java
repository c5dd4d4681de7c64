package com.prirevik.caps.face;

import com.prirevik.base.Image;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the imaging library's face detector (see README): no served package detects
 * faces, and a real detector would outgrow all its callers. It finds skin-coloured regions (by
 * their chroma) at least the minimum size, and, when tracking, gives a region the id of the
 * nearest face of the images before it. Smile and blink come from the region's brightness in its
 * lower and upper thirds (a lit mouth, a dark eye band), as crude percentages.
 */
public class FaceDetector {
    private final boolean mTracking;
    private final int mMinPercent;
    private FeatureSet mFeatures = new FeatureSet();
    private final List<Face> mKnown = new ArrayList<Face>();
    private int mNextId = 1;

    FaceDetector(boolean tracking, int minPercent) {
        mTracking = tracking;
        mMinPercent = minPercent;
    }

    public void setFeaturesToDetect(FeatureSet features) {
        mFeatures = features;
    }

    public synchronized FaceCollection detectFaces(Image image) {
        Size size = image.getDimensions();
        int w = size.getWidth(), h = size.getHeight();
        int[] argb = image.getArgb();
        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < argb.length; i++) skin[i] = isSkin(argb[i]);
        int minSide = Math.max(2, Math.min(w, h) * mMinPercent / 100);
        boolean[] seen = new boolean[w * h];
        List<Face> faces = new ArrayList<Face>();
        List<Face> unclaimed = new ArrayList<Face>(mKnown);
        for (int start = 0; start < w * h; start++) {
            if (!skin[start] || seen[start]) continue;
            int minX = w, minY = h, maxX = -1, maxY = -1;
            ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int x = p % w, y = p / w;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && skin[q] && !seen[q]) {
                        seen[q] = true;
                        queue.add(q);
                    }
                }
            }
            Rect rect = new Rect(minX, minY, maxX - minX + 1, maxY - minY + 1);
            if (rect.getWidth() < minSide || rect.getHeight() < minSide) continue;
            int id = mTracking ? claimId(unclaimed, rect) : mNextId++;
            faces.add(new Face(id, rect, feature(FeatureSet.Feature.SMILE, argb, w, rect, 2),
                    feature(FeatureSet.Feature.BLINK, argb, w, rect, 0), mFeatures.mFeatures.contains(FeatureSet.Feature.EYE)));
        }
        if (mTracking) {
            mKnown.clear();
            mKnown.addAll(faces);
        }
        return new FaceCollection(faces);
    }

    /** Skin: reddish chroma, neither too dark nor too bright. */
    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        int cb = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
        int cr = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173 && r > 60;
    }

    /** The id of the known face nearest to the rect, or a new one. */
    private int claimId(List<Face> unclaimed, Rect rect) {
        Face nearest = null;
        long best = Long.MAX_VALUE;
        for (Face f : unclaimed) {
            Rect r = f.getFaceRect();
            long dx = (r.getX() + r.getWidth() / 2) - (rect.getX() + rect.getWidth() / 2);
            long dy = (r.getY() + r.getHeight() / 2) - (rect.getY() + rect.getHeight() / 2);
            long limit = Math.max(r.getWidth(), r.getHeight());
            if (dx * dx + dy * dy <= limit * limit && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = f;
            }
        }
        if (nearest == null) return mNextId++;
        unclaimed.remove(nearest);
        return nearest.getId();
    }

    /** The brightness of a third of the face, as a percentage, when the feature is asked. */
    private int feature(FeatureSet.Feature feature, int[] argb, int w, Rect rect, int third) {
        if (!mFeatures.mFeatures.contains(feature)) return 0;
        long sum = 0;
        int n = 0;
        int y0 = rect.getY() + rect.getHeight() * third / 3;
        for (int y = y0; y < y0 + rect.getHeight() / 3; y++) {
            for (int x = rect.getX(); x < rect.getX() + rect.getWidth(); x++) {
                int c = argb[y * w + x];
                sum += ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff);
                n++;
            }
        }
        int brightness = n == 0 ? 0 : (int) (sum * 100 / (n * 765L));
        return feature == FeatureSet.Feature.BLINK ? 100 - brightness : brightness;
    }
}
