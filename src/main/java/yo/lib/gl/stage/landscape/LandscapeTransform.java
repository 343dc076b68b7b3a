/*
 * Holds a mutable scale and pan offset for a landscape, starting at scale 1 and pan (0, 0).
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point;

public class LandscapeTransform {
    public float scale = 1;

    public Point pan = new Point(0, 0);

    public LandscapeTransform() {
    }

    public LandscapeTransform(LandscapeTransform o) {
        assign(o);
    }

    /**
     * Copies the coordinates into this object's own pan Point, so later changes to the source's
     * pan do not affect this transform.
     */
    public void assign(LandscapeTransform o) {
        pan.setX(o.pan.getX());
        pan.setY(o.pan.getY());
        scale = o.scale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("scale=");
        b.append(scale);
        b.append(", pan=");
        b.append(pan.getX());
        b.append(", ");
        b.append(pan.getY());
        return b.toString();
    }
}
