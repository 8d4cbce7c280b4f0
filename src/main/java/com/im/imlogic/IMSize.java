/*
 * Immutable width and height pair, set once in the constructor and only read afterwards.
 */
package com.im.imlogic;

public class IMSize {
    private final int width;
    private final int height;

    public IMSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
