package yo.lib.gl.animals.horse.script;

import core.base.script.ScriptSequence;

import yo.lib.gl.animals.horse.Horse;

/**
 * Walks the horse a number of steps: starts the walk (its own slide), then steps, moving it along
 * its heading at walking speed while it steps.
 */
public class HorseWalkScript extends HorseScript {
	/** Vector units a second. */
	private static final float SPEED = 20;
	/**
	 * One step unless it is set before start. doStart copies it into the step script.
	 */
	private int myStepCount = 1;

	public HorseWalkScript(Horse horse) {
		super(horse);
	}

	public void setStepCount(int count) {
		myStepCount = count;
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		ScriptSequence script = new ScriptSequence();
		HorseStartScript start = new HorseStartScript(horse);
		// The start slides the horse itself; the walking speed comes with the steps.
		start.onFinishCallback = s -> horse.vx = (horse.getDirection() == 1 ? -SPEED : SPEED) * horse.vectorScale;
		script.add(start);
		HorseStepScript step = new HorseStepScript(horse);
		step.setStepCount(myStepCount);
		script.add(step);
		runSubScript(script, s -> finish());
	}

	@Override
	protected void doFinish() {
		// Without this the horse would keep sliding, since tick moves it by vx.
		getHorse().vx = 0;
	}
}
