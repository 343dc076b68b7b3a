package app.landscape.seasonal;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/** The season's things about the house (the clip "seasonHouse"), snowed on in winter. */
public class ScenePartSeasonHouse extends StaticObjectPart {

	public ScenePartSeasonHouse() {
		// Uses the house's distance, so these things keep in step with the house.
		super("seasonHouse", HousePart.DEFAULT_PARALLAX_DISTANCE);
		snowInWinter = true;
	}
}
