/*
 * Raises or lowers the horse's head by playing the head_down track either unflipped or flipped.
 * doStart finishes at once if the head is already in the requested state; otherwise it first stops
 * any stride with HorseStopScript and then plays the track. When the track completes, doFinish
 * records the new headDown state and signals a control point. A cancelled script leaves headDown
 * unchanged.
 */
package yo.lib.gl.animals.horse.script;

import core.lib.script.Script;
import core.base.script.ScriptSequence;

import rs.lib.gl.animation.Track;
import rs.lib.gl.track.TrackScript;

import yo.lib.gl.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {
	
	private TrackScript myTrackScript;
	private Script.FinishListener onSubScriptFinish = finished -> {
		onSubScriptDone(finished);
	};
	private Script.FinishListener onTrackScriptFinish = finished -> {
		onTrackDone(finished);
	};
	
	// 4 lowers the head, 3 raises it
	public int direction = 3;

	public HorseHeadScript(Horse horse) {
		super(horse);
	}

	private void onSubScriptDone(Script finished) {
		startTrack();
	}
	
	private void onTrackDone(Script finished) {
		// A track finish that arrives after this script has stopped running is ignored, so finish
		// is not called twice.
		if (!myIsRunning) return;
		finish();
	}

	private void startTrack() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		Track track = getHorse().getTrackStack().createDisplay("head_down");
		if (direction == 4) track.setFlipped(false);
		else track.setFlipped(true);
		myTrackScript = new TrackScript(track);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) myTrackScript.cancel();
		// doFinish also runs on cancellation; only a normal finish updates headDown and signals a
		// control point.
		if (isCancelled()) return;
		Horse horse = getHorse();
		horse.headDown = direction == 4;
		horse.controlPoint();
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript != null) myTrackScript.setPlay(value);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.headDown == (direction == 4)) {
			finish();
			return;
		}
		ScriptSequence script = new ScriptSequence();
		if (horse.firstLeg != 0) script.add(new HorseStopScript(horse));
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		} else {
			startTrack();
		}	
	}
}
