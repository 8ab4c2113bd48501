package com.zenretor.mediacase.lib;

// Width and height in pixels; a height of 0 is filled in from the image's aspect when it is decoded.
public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }
}
