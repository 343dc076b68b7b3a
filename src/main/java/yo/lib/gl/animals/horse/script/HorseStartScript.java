/*
 * Starts a stride from standstill by playing the start-walk track for the leading leg and head
 * pose while a 33 ms timer slides the horse horizontally. doStart finishes at once when a leg is
 * already leading. When the track completes, doFinish disposes the timer and, unless the script
 * was cancelled, records firstLeg and signals a control point. myFirstLeg stays 1 in this class,
 * so strides begin with the left track.
 */
package yo.lib.gl.animals.horse.script;

import app.core.Log;
import core.lib.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.animation.Track;
import rs.lib.gl.track.TrackScript;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseStartScript extends HorseScript {
	
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Actor horse = getHorse();
			// Each tick adds myDx, so the slide lasts as long as the track plays rather than
			// covering a fixed distance.
			horse.setWorldX(horse.getWorldX() + myDx);
		}
	};
	private Script.FinishListener onTrackScriptFinish = finished -> {
		onTrackDone(finished);
	};
	private Timer myTimer;
	private TrackScript myTrackScript;
	private float myDx = 1;
	private int myFirstLeg = 1;

	public HorseStartScript(Horse horse) {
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
		// For a cancelled script the track is stopped and the horse's firstLeg is left unchanged.
		if (myTrackScript != null) myTrackScript.cancel();
		if (isCancelled()) return;

		getHorse().firstLeg = myFirstLeg;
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
		if (getHorse().firstLeg != 0) {
			finish();
			return;
		}
		float scale = getHorse().vectorScale;
		float dx = 10 * scale;
		// Direction 1 moves the horse toward smaller x, so the offset is negated.
		if (getHorse().getDirection() == 1) dx = -dx;
		String trackId;
		if (getHorse().headDown) {
			trackId = myFirstLeg == 1 ? "start_walk_head_down_left" : "start_walk_head_down_right";
		} else {
			trackId = myFirstLeg == 1 ? "start_walk_left" : "start_walk_right";
		}
		Track track = getHorse().getTrackStack().createDisplay(trackId);
		myTrackScript = new TrackScript(track);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		myTimer = new Timer(33);
		// Spreads dx over the timer duration, scaled by Log.timeScale. Example: vectorScale 1 gives dx
		// 10, divided by 33 and then by Log.timeScale.
		myDx = dx / myTimer.getDelay() / Log.timeScale;
		myTimer.getOnTick().add(tick);
		validateTimer();
	}
}
