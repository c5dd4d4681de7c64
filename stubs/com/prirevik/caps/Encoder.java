package com.prirevik.caps;

/** Part of the imaging-library REPLACEMENT (see README): where a Session renders to. */
public abstract class Encoder {
    public abstract void encode(Session session);
}
