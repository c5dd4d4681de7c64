package com.prirevik.caps;

/** REPLACEMENT (see README): a screen's output turn, clockwise. */
public enum Rotation {
    TO_0, TO_90, TO_180, TO_270
}
