/*
 * Drives a horse's idle wandering as a loop of random sub-scripts: grazing, walking a random
 * number of steps, and turning. Each sub-script is launched with runSubScript, and its finish
 * listener picks the next one, so the loop continues only through these callbacks. doStart begins
 * with grazing and subscribes to the horse's control points, where the horse turns if it has
 * crossed a set edge while still heading outward. doFinish unsubscribes from the control points.
 */
package yo.lib.gl.animals.horse.script;

import core.lib.script.Script;
import core.base.script.ScriptSequence;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.gl.actor.Actor;
import rs.lib.util.RandomUtil;

import yo.lib.gl.animals.horse.Horse;

public class HorseBrowseScriptAlpha extends HorseScript {

	private EventListener onControlPoint = (EventListener<Event>) event -> {
		turnIfNeeded(event);
	};
	
	private Script.FinishListener onGrazeFinish = finished -> {
		onGrazeDone(finished);
	};
	private Script.FinishListener onGoFinish = finished -> {
		onGoDone(finished);
	};
	/**
	 * NaN disables the edge: needTurn tests an edge only once it has been set to a number.
	 */
	public float leftEdge = Float.NaN;
	public float rightEdge = Float.NaN;
	private Script.FinishListener onTurnFinish = finished -> {
		onTurnDone(finished);
	};

	public HorseBrowseScriptAlpha(Horse horse) {
		super(horse);
	}

	private void turnIfNeeded(Event event) {
		if (needTurn()) {
			turn();
		}
	}
	
	private void onGrazeDone(Script finished) {
		// About one graze in ten (r below 0.1) is followed by a quick walk, go(false); otherwise
		// the horse ambles.
		double r = Math.random();
		boolean quick = r < 0.1f;
		go(!quick);
	}
	
	private void onGoDone(Script finished) {
		Horse horse = getHorse();
		// r is drawn twice: 2.5% of walks end in a turn, and of the rest 5% walk again quickly
		// while the others graze.
		double r = Math.random();
		if (r < 0.025f) {
			turn();
			return;
		}
				
		r = Math.random();
		if (r < 0.05f) {
			go(false);
		} else {
			graze();
		}
	}
	
	private void onTurnDone(Script finished) {
		double r = Math.random();
		if (r < 0.5f) {
			graze();
		} else {
			go(false);
		}
	}

	/**
	 * Ambling uses the shorter nextInt(1, 7) step range with head direction 4; a quick walk uses
	 * nextInt(2, 20) with direction 3, and the head script runs before the walk.
	 */
	private void go(boolean ambled) {
		int stepCount = ambled ? RandomUtil.nextInt(1, 7) : RandomUtil.nextInt(2, 20);

		ScriptSequence script = new ScriptSequence();
		
		Horse horse = getHorse();
		HorseHeadScript headScript = new HorseHeadScript(horse);
		headScript.direction = ambled ? 4 : 3;
		script.add(headScript);
		
		HorseWalkScript walkScript = new HorseWalkScript(horse);
		walkScript.setStepCount(stepCount);
		script.add(walkScript);
		runSubScript(script, onGoFinish);
	}

	private void graze() {
		Horse horse = getHorse();
		HorseGrazeScript script = new HorseGrazeScript(horse);
		// Grazing usually lasts 2 to 5 seconds, truncated to whole seconds (4.7 becomes 4); with a
		// 2.5% chance this is replaced by 20 to 30 seconds.
		script.setLifeDelaySec((long)RandomUtil.nextFloat(2, 5));
		double r = Math.random();
		if (r < 0.025f) script.setLifeDelaySec((long)RandomUtil.nextFloat(20, 30));
		runSubScript(script, onGrazeFinish);
	}
	
	/**
	 * Turns only when the horse is past an edge and still heading further out: left of leftEdge
	 * with direction 1, or right of rightEdge with direction 2.
	 */
	private boolean needTurn() {
		Actor horse = getHorse();
		return (!Float.isNaN(leftEdge) && horse.getWorldX() < leftEdge &&
				horse.getDirection() == 1) ||
				(!Float.isNaN(rightEdge) && horse.getWorldX() > rightEdge &&
				horse.getDirection() == 2);
	}
	
	private void turn() {
		Horse horse = getHorse();
		HorseTurnScript script = new HorseTurnScript(horse);
		runSubScript(script, onTurnFinish);
	}
	
	@Override
	protected void doFinish() {
		getHorse().onControlPoint.remove(onControlPoint);
	}

	@Override
	protected void doStart() {
		graze();
		getHorse().onControlPoint.add(onControlPoint);
	}
}
