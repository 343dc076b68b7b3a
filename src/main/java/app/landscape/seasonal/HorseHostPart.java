package app.landscape.seasonal;

import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

/**
 * The horse and the two cows of the seasonal village's meadow, browsing it from the first attach.
 */
public class HorseHostPart extends WalkingHorsesPart {
	/**
	 * One part of role 0 and two of role 1, created in this order.
	 */
	private static final int[] ROLES = {0, 1, 1};
	private boolean populated = false;

	public HorseHostPart(String name) {
		super(name);
		// This is the only walking area; every part walks in areas.get(0).
		areas.add(new HorseWalkingArea(60, 940, 880));
	}

	@Override
	protected void doAttach() {
		// Attach can happen again, and this flag keeps the parts from being added twice.
		if (populated) return;
		populated = true;
		for (int role : ROLES) {
			WalkingHorsePart part = createHorsePart(role, areas.get(0));
			add(part);
			part.browse();
		}
	}
}
