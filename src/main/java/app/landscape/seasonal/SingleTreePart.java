package app.landscape.seasonal;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/** The tree that stands alone, snowed on in winter. */
public class SingleTreePart extends StaticObjectPart {

	public SingleTreePart(String name) {
		// At the house's parallax distance, so the tree moves with the house.
		super(name, HousePart.DEFAULT_PARALLAX_DISTANCE);
		snowInWinter = true;
	}
}
