package yo.lib.gl.animals.horse.script;

import core.base.script.ScriptSequence;

import yo.lib.gl.animals.horse.Horse;

/**
 * Turns the horse round: stops it if it walks, then faces it the other way.
 */
public class HorseTurnScript extends HorseScript {

	public HorseTurnScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		// With no leading leg the horse stands, so it turns at once.
		if (horse.firstLeg == 0) {
			turn();
			return;
		}
		ScriptSequence script = new ScriptSequence();
		script.add(new HorseStopScript(horse));
		// The horse faces the other way only after the stop has finished, never mid-step.
		runSubScript(script, s -> turn());
	}

	private void turn() {
		Horse horse = getHorse();
		horse.setDirection(horse.getDirection() == 1 ? 2 : 1);
		finish();
	}
}
