/*
 * Brings the horse to rest and marks it idle, optionally for a fixed time. doStart stops any
 * stride and adjusts the head when requested, then startIdle sets the idle flag. If a delay is
 * set, a timer clears the flag and finishes the script. With the default -1 the horse stays idle
 * until the script is ended elsewhere.
 */
package yo.lib.gl.animals.horse.script;

import core.lib.script.Script;
import core.base.script.ScriptSequence;

import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseStandIdleScript extends HorseScript {
	
	private Timer myTimer;
	private Script.FinishListener onSubScriptFinish = finished -> {
		onSubScriptDone(finished);
	};
	private EventListener tickIdle = (EventListener<Event>) event -> {
		onIdleTimeout(event);
	};
	/**
	 * Milliseconds, passed straight to Timer; unlike HorseGrazeScript, this value gets no
	 * conversion from seconds.
	 */
	public long delay = -1;
	/**
	 * 0 leaves the head as it is; any other value is used as a HorseHeadScript direction.
	 */
	public int headDirection = 0;

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}

	private void onSubScriptDone(Script finished) {
		startIdle();
	}
	
	private void onIdleTimeout(Event ev) {
		getHorse().setIdle(false);
		finish();
	}

	private void startIdle() {
		getHorse().setIdle(true);
		if (delay != -1) {
			myTimer = new Timer(delay, 1);
			myTimer.getOnTick().add(tickIdle);
			validateTimer();	
		}
	}

	private void validateTimer() {
		if (myTimer == null) return;
		myTimer.setPlay(myIsPlay);
	}
	
	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.dispose();
			myTimer.getOnTick().remove(tickIdle);
			myTimer = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		validateTimer();
	}

	@Override
	protected void doStart() {
		ScriptSequence script = new ScriptSequence();
		Horse horse = getHorse();
		if (horse.firstLeg != 0) script.add(new HorseStopScript(horse));
		if (headDirection != 0 && horse.headDown != (headDirection == 4)) {
			HorseHeadScript headScript = new HorseHeadScript(horse);
			headScript.direction = headDirection;
			script.add(headScript);
		}
		
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		} else {
			startIdle();
		}
	}
}
