/*
 * Plays the walk cycle one step per clip, alternating the leading leg. doStart picks the walk or
 * head-down track, sets its frame range for the current leg and starts it at a time-scaled fps. At
 * each clip end, handleClipEnd flips firstLeg between 1 and 2, reframes the track, signals a
 * control point and calls the optional onStep listener. It then counts the step down and either
 * finishes or restarts playback. A step count of -1 walks until the script is ended elsewhere, and
 * a count of 0 is rejected in doStart.
 */
package yo.lib.gl.animals.horse.script;

import app.core.Log;
import core.lib.script.Script;

import rs.lib.gl.animation.TrackStack;
import rs.lib.gl.animation.Track;

import yo.lib.gl.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
	
	private Track.ClipEndListener handleClipEnd = new Track.ClipEndListener() {
		@Override
		public void onEvent(Track display) {
			Horse horse = getHorse();
			// 1 becomes 2, and any other value, including 0, becomes 1.
			horse.firstLeg = horse.firstLeg == 1 ? 2 : 1;
			updateTrackForFirstLeg(display);
			horse.controlPoint();
			// controlPoint and onStep can end this script, so running is rechecked after each one
			// before the track is touched again.
			if (!myIsRunning) return;
			
			if (onStep != null) onStep.onEvent(HorseStepScript.this);
			if (!myIsRunning) return;
			
			boolean untilStop = myStepCount == -1;
			if (untilStop) {
				display.setPlay(true);
				return;
			}
			// Example: a count of 3 goes to 2, 1 and then 0 at the third clip end, which finishes
			// the script.
			myStepCount--;
			if (myStepCount == 0) finish();
			else display.setPlay(true);
		}
	};
	private Track myTrack;
	private int myStepCount = -1;
	public Script.FinishListener onStep;
	private int myFps = 30;

	public HorseStepScript(Horse horse) {
		super(horse);
	}

	// each clip plays a single step; its frame range depends on the leading leg
	private void updateTrackForFirstLeg(Track display) {
		Horse horse = getHorse();
		// For role 0, leg 1 plays frames 2 to floor(n/2) and leg 2 from floor(n/2)+1 with -1 as
		// the last frame: head up (n=33) gives 2–16 and 17 onward, head down (n=81) gives 2–40 and
		// 41 onward. Role 1 uses fixed splits, and other roles leave the frames unchanged.
		int frameCount = horse.headDown ? 81 : 33;
		if (horse.firstLeg == 1) {
			if (horse.getRole() == 0) {
				display.setFirstFrame(2);
				display.setLastFrame((int)Math.floor(frameCount / 2f));
			} else if (horse.getRole() == 1) {
				if (horse.headDown) {
					display.setFirstFrame(1);
					display.setLastFrame(52);
				} else {
					display.setFirstFrame(2);
					display.setLastFrame(23);
				}
			}
			
		} else {
			if (horse.getRole() == 0) {
				display.setFirstFrame((int)(Math.floor(frameCount / 2f) + 1));
				display.setLastFrame(-1);
			} else if (horse.getRole() == 1) {
				if (horse.headDown) {
					display.setFirstFrame(52);
					display.setLastFrame(-1);
				} else {
					display.setFirstFrame(24);
					display.setLastFrame(-1);
				}
			}
		}
	}

	@Override
	protected void doCancel() {
		// myTrack is assigned in doStart, so cancelling assumes the script has started.
		myTrack.setPlay(false);
	}

	@Override
	protected void doPlay(boolean play) {
		if (!myIsRunning) return;
		myTrack.setPlay(play);
	}
	
	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		TrackStack trackStack = horse.getTrackStack();
		// A count of 0 would never reach zero through decrements, so it is logged and the script
		// finishes at once.
		if (myStepCount == 0) {
			Log.warn("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
			return;
		}
		String trackId = horse.headDown ? "walk_head_down" : "walk";
		Track track = trackStack.createDisplay(trackId);
		updateTrackForFirstLeg(track);
		// Log.timeScale slows the playback rate the same way it scales movement in the start and stop
		// scripts.
		int fps = (int)(myFps / Log.timeScale);
		track.setFps(fps);
		track.clipEndListener = handleClipEnd;
		track.setPlay(isPlay());
		myTrack = track;
	}

	public int getFps() {
		return myFps;
	}

	public Track getTrack() {
		return myTrack;
	}

	public void setFps(int fps) {
		this.myFps = fps;
	}

	public void setStepCount(int count) {
		this.myStepCount = count;
	}
}
