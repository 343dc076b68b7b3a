/*
 * Makes a horse fall under simple gravity toward a ground line while its legs start and stop
 * running in response to wing flaps. doStart first stops any stride and sets the head if
 * requested, then fly() attaches a 33 ms timer tick that integrates vertical speed and position
 * and subscribes to control points. wingsFlap gives the horse upward speed and requests running.
 * Once the horse moves downward while running, a stop is requested. Run and stop requests are
 * applied at control points, or at once when a flap arrives while the horse is idle. The script
 * finishes when the horse reaches myGroundY.
 */
package yo.lib.gl.animals.horse.script;

import core.lib.script.Script;
import core.base.script.ScriptSequence;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {

	private static final float GRAVITY_A = 9.8f;

	private Script.FinishListener onSubScriptFinish = finished -> {
		onSubScriptDone(finished);
	};
	private EventListener onControlPoint = (EventListener<Event>) event -> {
		onControlPointEvent(event);
	};
	
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// dtSec uses the wall clock since the last tick rather than the nominal 33 ms; doPlay
			// resets myLastTimer on resume so a pause does not become one huge step.
			long now = System.currentTimeMillis();
			float dtSec = (now - myLastTimer) / 1000f;
			myLastTimer = now;
			
			// Example with a 33 ms tick: speed gains 9.8*0.033*0.1, about 0.032 per tick, and from
			// the initial -2 the position moves -2*0.033*20 = -1.32.
			myYSpeed += GRAVITY_A * dtSec * .1f;
			float yD = myYSpeed * dtSec * 20f;
			Actor horse = getHorse();
			horse.setWorldY(horse.getWorldY() + yD);
			// A positive step means the horse is moving toward the ground, so a running horse
			// queues a stop for the next control point.
			if (yD > 0 && myRun) myStopRequest = true;
			if (getHorse().getWorldY() > myGroundY) {
				getHorse().setWorldY(myGroundY);
				finish();
			}
		}
	};
	private Script.FinishListener onStopTrackFinish = finished -> {
		onStopTrackDone(finished);
	};
	public int headDirection = 0;
	/**
	 * Negative speed moves toward smaller y, away from the ground, since landing is tested as y
	 * greater than myGroundY.
	 */
	private float myYSpeed = -2.0f;
	private long myLastTimer;
	private float myGroundY = 0;
	private boolean myStopRequest = false;
	private boolean myRunRequest = false;
	private boolean myFly = false;
	private boolean myRun = false;
	private Timer myTimer = new Timer(33);

	public HorseFlyScript(Horse horse) {
		super(horse);
	}

	private void onSubScriptDone(Script finished) {
		fly();
	}

	private void onControlPointEvent(Event event) {
		controlPoint();
	}
	
	private void controlPoint() {
		if (myStopRequest) {
			myStopRequest = false;
			stop();
		}
		if (myRunRequest) {
			myRunRequest = false;
			run();
		}
	}

	/**
	 * Only a completed stop track resets firstLeg to 0, the value the start and stop scripts treat
	 * as standing.
	 */
	private void onStopTrackDone(Script finished) {
		if (!finished.isComplete()) return;
		getHorse().firstLeg = 0;
	}

	private void fly() {
		myTimer.getOnTick().add(tick);
		validateTimer();
		myLastTimer = System.currentTimeMillis();
		getHorse().onControlPoint.add(onControlPoint);
		myFly = true;
		run();
	}
	
	private void run() {
		// myRun keeps a second running sequence from being queued; step count -1 keeps the step
		// script from finishing by count.
		if (myRun) return;
		ScriptSequence script = new ScriptSequence();
		script.add(new HorseStartScript(getHorse()));
		HorseStepScript step = new HorseStepScript(getHorse());
		step.setFps(100);
		step.setStepCount(-1);
		script.add(step);

		myRun = true;
		runSubScript(script);
	}
	
	/**
	 * The stop track is followed by HorseStandIdleScript with its default delay of -1, which
	 * leaves the horse idle with no timeout.
	 */
	private void stop() {
		if (!myRun) return;
		ScriptSequence script = new ScriptSequence();
		Script stopTrack = getHorse().createStopTrackScript();
		stopTrack.onFinishCallback = onStopTrackFinish;
		script.add(stopTrack);
		script.add(new HorseStandIdleScript(getHorse()));
		myRun = false;

		runSubScript(script);
	}

	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}

	@Override
	protected void doFinish() {
		// After this method myTimer is null, so fly and validateTimer must not run again on this
		// script.
		getHorse().onControlPoint.remove(onControlPoint);
		myTimer.getOnTick().remove(tick);
		myTimer.dispose();
		myTimer = null;
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (value) myLastTimer = System.currentTimeMillis();
		validateTimer();
	}

	@Override
	protected void doStart() {
		ScriptSequence script = new ScriptSequence();
		if (getHorse().firstLeg != 0) script.add(new HorseStopScript(getHorse()));
		
		// A head script is added only when a direction is requested and it differs from the
		// current head state.
		if (headDirection != 0 && getHorse().headDown != (headDirection == 4)) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = headDirection;
			script.add(headScript);
		}
		
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		} else {
			fly();
		}
	}
	
	public void setGroundY(float groundY) {
		myGroundY = groundY;
	}

	public void wingsFlap() {
		// Flaps before fly() are ignored; each flap sets the speed to -5, and a run is queued only
		// if the legs are not already running.
		if (!myFly) return;
		myYSpeed = -5;
		if (myRun) return;
		myRunRequest = true;
		if (myActor.isIdle()) controlPoint();
	}
}
