package rs.lib.mp.display;

import rs.lib.mp.pixi.Renderer;

/**
 * The root of a display tree, drawn by its renderer over the background colour.
 */
public class Stage extends Container {
    private final Renderer renderer;
    /** Red, green and blue, 0..1. */
    private final float[] backgroundColor = {0, 0, 0};
    private int width;
    private int height;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        stage = this;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    public void setSize(int width, int height) {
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
