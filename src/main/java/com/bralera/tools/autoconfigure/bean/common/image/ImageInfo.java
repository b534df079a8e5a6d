/*
 * Mutable holder filled in field by field through its setters, with no checks on the values it is
 * given.
 */
package com.bralera.tools.autoconfigure.bean.common.image;

/**
 * What ImageAnalyzer reads of an image: its size in bytes, its dimensions (-1 until read) and its
 * mime type.
 */
public class ImageInfo {

    private long size;
    /**
     * Width and height start at -1 so a reader can tell dimensions that were never set from a real
     * zero size.
     */
    private int width = -1;
    private int height = -1;
    private String mimeType;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
