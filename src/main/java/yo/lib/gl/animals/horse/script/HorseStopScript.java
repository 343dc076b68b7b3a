/*
 * Brings a striding horse to standstill by playing the horse's stop track while a 33 ms timer
 * slides it horizontally; the script finishes when the track completes. doStart finishes at once
 * if no leg is leading. Unless the script was cancelled, doFinish sets firstLeg to 0 and signals a
 * control point.
 */
package yo.lib.gl.animals.horse.script;

import app.core.Log;
import core.lib.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.track.TrackScript;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
	
	private Timer myTimer;
	private TrackScript myTrackScript;
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Actor horse = getHorse();
			horse.setWorldX(horse.getWorldX() + myDx);
		}
	};
	private Script.FinishListener onTrackScriptFinish = finished -> {
		onTrackDone(finished);
	};
	private float myDx = 1;

	public HorseStopScript(Horse horse) {
		super(horse);
	}
	
	private void onTrackDone(Script finished) {
		if (!myIsRunning) return;
		finish();
	}

	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}
	
	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.dispose();
			myTimer.getOnTick().remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		if (isCancelled()) return;
		
		getHorse().firstLeg = 0;
		getHorse().controlPoint();
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript == null) return;

		myTrackScript.setPlay(value);
		validateTimer();
	}

	@Override
	protected void doStart() {
		if (getHorse().firstLeg == 0) {
			finish();
			return;
		}
		// The slide is 25 by default, 10 for role 1, and 8 whenever the head is down, negated for
		// direction 1. Example: role 0 with the head up, direction 1, a delay of 33 and timeScale
		// 1 gives -25/33, about -0.76 per tick.
		float dx = 25;
		if (getHorse().getRole() == 1) dx = 10;
		if (getHorse().headDown) {
			if (getHorse().getRole() == 0) dx = 8;
			else dx = 8;
		}
		if (getHorse().getDirection() == 1) dx = -dx;
		myTrackScript = getHorse().createStopTrackScript();
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		myTimer = new Timer(33);
		myDx = dx / myTimer.getDelay() / Log.timeScale;
		myTimer.getOnTick().add(tick);
		validateTimer();
	}
}
