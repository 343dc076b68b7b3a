/*
 * Base for the horse scripts; getHorse casts the shared actor to Horse.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.gl.actor.ActorScript;

import yo.lib.gl.animals.horse.Horse;

public class HorseScript extends ActorScript {

	public HorseScript(Horse animal) {
		super(animal);
	}

	public Horse getHorse() {
		return (Horse)myActor;
	}

}
