package app.landscape.seasonal;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The house of the seasonal village: snow on it in winter and smoke from its chimney.
 */
public class HousePart extends StaticObjectPart {
	public static final float DEFAULT_PARALLAX_DISTANCE = 500;

	public HousePart(String name) {
		super(name, DEFAULT_PARALLAX_DISTANCE);
		snowInWinter = true;
		// The smoke sits at offset 60, -10 with the house's own parallax distance, so the two move
		// together.
		Landscape.addHouseSmokePart(this, 60, -10, DEFAULT_PARALLAX_DISTANCE);
	}
}
