/*
 * Groups four static hill clips, hill1_mc to hill4_mc, under the distantHills_mc part, each placed
 * farther away than the one before it and each taking snow in winter.
 */
package landscape.village;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public final class DistantHillsPart extends LandscapePart {

    /**
     * Indexed by clip number minus one; each hill uses the same value for its distance and for its
     * parallax distance.
     */
    private final float[] hillDistances = new float[]{3000, 9000, 15000, 20000};

    public DistantHillsPart() {
        super("distantHills_mc");

        int length = hillDistances.length;
        for (int i = 0; i < length; i++) {
            float distance = hillDistances[i];
            // Hill clips are numbered from 1
            int n = i + 1;
            StaticObjectPart part = new StaticObjectPart("hill" + n + "_mc", distance);
            part.setParallaxDistance(distance);
            part.snowInWinter = true;
            add(part);
        }
    }
}
