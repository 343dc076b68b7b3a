package rs.lib.gl.actor;

/**
 * Watches an actor that walks by its velocity (its owner ticks it) and finishes once the actor has
 * walked out past leftX, moving left, or past rightX, moving right.
 */
public class ActorWalkScript extends ActorScript {
    public float leftX = Float.NaN;
    public float rightX = Float.NaN;

    public ActorWalkScript(Actor actor) {
        super(actor);
    }

    @Override
    protected void doTick(long dt) {
        float x = myActor.getWorldX();
        if ((myActor.vx < 0 && x < leftX) || (myActor.vx > 0 && x > rightX)) {
            finish();
        }
    }
}
