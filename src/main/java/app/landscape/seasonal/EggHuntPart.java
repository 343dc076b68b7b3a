package app.landscape.seasonal;

import yo.lib.gl.stage.landscape.LandscapePart;

/** The eggs hidden for the egg hunt: the season's clip "eggHunt". */
public class EggHuntPart extends LandscapePart {

	public EggHuntPart() {
		// The part's name is fixed to "eggHunt".
		super("eggHunt");
	}
}
