package com.android.hwcamera.gallery;

/**
 * An indexed list of images; call close when finished with it.
 */
public interface IImageList {
    // Gets the number of images in the list.
    public int getCount();

    // Gets the image at a particular index.
    public IImage getImageAt(int i);

    // Closes the list.
    public void close();
}
