package com.prirevik.caps.face;

import java.util.List;

/** REPLACEMENT (see README): the faces found in one image. */
public class FaceCollection {
    private final List<Face> mFaces;

    FaceCollection(List<Face> faces) {
        mFaces = faces;
    }

    public int getSize() {
        return mFaces.size();
    }

    public Face getFaceAt(int index) {
        return mFaces.get(index);
    }
}
