/*
 * Mutable pair of float coordinates, and the no-argument constructor starts at the origin.
 */
package app.render;

public class Vector2 {

    public float x;
    public float y;

    public Vector2() {
        this.x = 0;
        this.y = 0;
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
