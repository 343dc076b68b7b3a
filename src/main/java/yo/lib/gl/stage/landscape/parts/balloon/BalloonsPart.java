package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.mp.Range;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The balloons of a landscape, flying at distances in zRange, their display objects placed at the
 * anchor ("#first": first in the parent's content). Only the part's settings are here yet; the
 * balloons come with the balloon classes.
 */
public class BalloonsPart extends LandscapePart {
    public Range zRange;
    public final String anchorName;

    public BalloonsPart(String name, String anchorName) {
        super(name);
        this.anchorName = anchorName;
    }
}
