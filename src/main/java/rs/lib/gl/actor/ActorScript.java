package rs.lib.gl.actor;

import core.lib.script.Script;

/**
 * A script that drives one actor.
 */
public class ActorScript extends Script {
    protected Actor myActor;

    /**
     * The actor is held as given; subclasses reach it as myActor.
     */
    public ActorScript(Actor actor) {
        myActor = actor;
    }

    public Actor getActor() {
        return myActor;
    }
}
