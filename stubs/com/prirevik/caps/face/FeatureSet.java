package com.prirevik.caps.face;

import java.util.EnumSet;

/** REPLACEMENT (see README): which facial features a detector reports. */
public class FeatureSet {
    public enum Feature {
        SMILE, BLINK, EYE
    }

    final EnumSet<Feature> mFeatures = EnumSet.noneOf(Feature.class);

    public void enableFeature(Feature feature) {
        mFeatures.add(feature);
    }
}
