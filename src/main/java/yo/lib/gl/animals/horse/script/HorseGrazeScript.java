/*
 * Plays a looping grazing animation with the head down, for an optional lifetime. doStart lowers
 * the head and starts a stride through a sub-script sequence when needed, then startTrack loops
 * the graze track that matches the leading leg. A timer only sets myIsLifeOver. The script
 * finishes at the next clip end after that, so grazing ends at a clip boundary rather than at the
 * moment the timer fires. Clip ends before that point report a control point to the horse.
 */
package yo.lib.gl.animals.horse.script;

import core.lib.script.Script;
import core.base.script.ScriptSequence;

import rs.lib.gl.animation.TrackStack;
import rs.lib.gl.animation.Track;
import rs.lib.gl.track.TrackScript;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {
	
	private TrackScript myTrackScript;
	private Script.FinishListener onSubScriptFinish = finished -> {
		onSubScriptDone(finished);
	};
	
	private Track.ClipEndListener handleClipEnd = new Track.ClipEndListener() {
		@Override
		public void onEvent(Track track) {
			if (myIsLifeOver) {
				finish();
			} else {
				getHorse().controlPoint();
			}
		}
	};

	private Timer myTimer;

	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			myIsLifeOver = true;
		}
	};
	
	/**
	 * -1 means no lifetime: no timer is created, and the script runs until it is finished or
	 * cancelled elsewhere.
	 */
	private long myLifeDelaySec = -1;
	private boolean myIsLifeOver = false;

	public HorseGrazeScript(Horse horse) {
		super(horse);
	}

	private void onSubScriptDone(Script finished) {
		startTrack();
	}
	
	private void startTrack() {
		String trackId = getHorse().firstLeg == 1 ? "graze_left" : "graze_right";
		TrackStack trackStack = getHorse().getTrackStack();
		if (trackStack.isDisposed()) throw new IllegalStateException("trackStack is already disposed");
		Track track = trackStack.createDisplay(trackId);
		myTrackScript = new TrackScript(track);
		// Repeat count -1 keeps the clip looping, so ending is left to handleClipEnd.
		myTrackScript.setRepeatCount(-1);
		myTrackScript.clipEndListener = handleClipEnd;
		myTrackScript.setPlay(isPlay());

		myTrackScript.start();
		if (myLifeDelaySec != -1) {
			// Timer delays are in milliseconds, so a 3 s lifetime becomes a 3000 ms timer.
			myTimer = new Timer(myLifeDelaySec * 1000, 1);
			myTimer.getOnTick().add(tick);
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
			myTimer.getOnTick().remove(tick);
			myTimer = null;
		}
		
		if (myTrackScript != null) {
			// Detaching the listener first keeps handleClipEnd from running for this track after
			// the script has finished.
			myTrackScript.clipEndListener = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript == null) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}

	@Override
	protected void doStart() {
		ScriptSequence script = new ScriptSequence();
		// With the head up, the head is lowered and a start step is added; with the head down but
		// firstLeg 0, only a start step is added, so startTrack picks its track from a set leading
		// leg.
		if (!getHorse().headDown) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 4;
			script.add(headScript);
			script.add(new HorseStartScript(getHorse()));
		} else if (getHorse().firstLeg == 0) {
			script.add(new HorseStartScript(getHorse()));
		}
		
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		} else {
			startTrack();
		}
	}
	
	public void setLifeDelaySec(long lifeDelaySec) {
		this.myLifeDelaySec = lifeDelaySec;
	}
}
