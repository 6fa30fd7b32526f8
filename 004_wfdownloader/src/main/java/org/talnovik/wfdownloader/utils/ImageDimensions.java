/*
 * Immutable value holding an image's pixel width and height together with its MIME type; each
 * field is set once in the constructor and only read afterwards.
 */
package org.talnovik.wfdownloader.utils;

/**
 * Width, height and MIME type of an image.
 */
public class ImageDimensions {

    private final int width, height;
    private final String mimeType;

    public ImageDimensions(int width, int height, String mimeType) {
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }
}
