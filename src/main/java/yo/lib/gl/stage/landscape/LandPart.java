/*
 * A landscape part that keeps a pixel size, position, scale and sky horizon data for the land
 * layer. On init it takes width, height, horizon level and the optional sky level range from the
 * manifest's default view, each multiplied by the vector scale. The size, sky and full-height
 * setters mark the part invalid, and apply() then runs layout once. Position and scale are stored
 * in fields and are written to the display object immediately when one exists, or otherwise copied
 * in doAttach.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.Range;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;

public class LandPart extends LandscapePart {
    protected int myHeight;
    protected int myWidth;
    /**
     * Starts true and is cleared by invalidate(); apply() uses it to skip layout when nothing has
     * changed.
     */
    private boolean myIsValid;
    private int myX;
    private int myY;
    protected int myFullHeight;
    private int mySkyHorizonLevel;
    private Range mySkyLevelRange;
    protected float myScale;

    public LandPart(String name) {
        super(name);
        this.myWidth = -1;
        this.myHeight = -1;
        this.myScale = 1.0F;
        this.mySkyHorizonLevel = -1;
        this.mySkyLevelRange = null;
        this.myIsValid = true;
    }

    public void apply() {
        if (this.myIsValid) {
            return;
        }
        // The flag is cleared before layout(), so a setter called during layout leaves the part
        // invalid for the next apply().
        this.myIsValid = true;
        this.layout();
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        // Position and scale set before attach were stored only in fields because dob was null
        // then, so they are copied to the display object here.
        this.dob.setX((float) this.myX);
        this.dob.setY((float) this.myY);
        this.dob.setScaleX(this.myScale);
        this.dob.setScaleY(this.myScale);
    }

    @Override
    protected void doInit() {
        super.doInit();
        float vectorScale = this.getVectorScale();
        LandscapeViewManifest mode = this.getLandscape().info.getManifest().getDefaultView();
        // Each value is scaled and then truncated to int: a view width of 1000 at vector scale 1.5
        // gives 1500, and a width of 333 at 1.5 gives 499.
        this.setSize((int) ((float) mode.getWidth() * vectorScale), (int) ((float) mode.getHeight() *
                vectorScale));
        this.setSkyHorizonLevel((int) (vectorScale * (float) mode.getHorizonLevel()));
        if (mode.getSkyLevelRange() != null) {
            this.setSkyLevelRange(new Range(mode.getSkyLevelRange().getStart() * vectorScale, mode
                    .getSkyLevelRange().getEnd() * vectorScale));
        }

    }

    public final int getHeight() {
        return this.myHeight;
    }

    public float getScale() {
        return this.myScale;
    }

    public final int getSkyHorizonLevel() {
        // -1 means the level was never set, and the horizon then falls back to the part's height;
        // for example, a height of 800 with no level gives 800.
        return this.mySkyHorizonLevel == -1 ? this.myHeight : this.mySkyHorizonLevel;
    }

    public final Range getSkyLevelRange() {
        return this.mySkyLevelRange;
    }

    public final int getWidth() {
        return this.myWidth;
    }

    public int getX() {
        return this.myX;
    }

    public int getY() {
        return this.myY;
    }

    public void invalidate() {
        this.myIsValid = false;
    }

    public Point projectShiftAtDistance(float distance) {
        return this.getView().projectShiftAtDistance(distance);
    }

    public void setFullHeight(int h) {
        // Setting an unchanged value does not invalidate, so no extra layout runs.
        if (this.myFullHeight == h) {
            return;
        }
        this.myFullHeight = h;
        this.invalidate();
    }

    /**
     * A scale change updates only the field and the display object; unlike setSize, it does not
     * invalidate, so no layout is rerun.
     */
    public void setScale(float scale) {
        if (this.myScale == scale) {
            return;
        }
        this.myScale = scale;
        DisplayObject dob = this.dob;
        if (dob != null) {
            dob.setScaleX(scale);
            this.dob.setScaleY(scale);
        }
    }

    /**
     * Always invalidates, even when the new size equals the old one.
     */
    public final void setSize(int w, int h) {
        this.myWidth = w;
        this.myHeight = h;
        this.invalidate();
    }

    public final void setSkyHorizonLevel(int y) {
        this.mySkyHorizonLevel = y;
        this.invalidate();
    }

    public final void setSkyLevelRange(Range range) {
        this.mySkyLevelRange = range;
        this.invalidate();
    }

    public void setX(int x) {
        this.myX = x;
        DisplayObject dob = this.dob;
        if (dob != null) {
            dob.setX((float) x);
        }
    }

    public void setY(int y) {
        this.myY = y;
        DisplayObject dob = this.dob;
        if (dob != null) {
            dob.setY((float) y);
        }
    }
}
