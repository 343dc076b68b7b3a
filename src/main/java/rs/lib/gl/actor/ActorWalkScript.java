package rs.lib.gl.actor;

/**
 * Walks an actor by its velocity on each tick its owner gives it and finishes once the actor has
 * walked out past leftX, moving left, or past rightX, moving right. Bounds not given are the
 * walk area's (from 0 to areaWidth) widened by margin on each side.
 */
public class ActorWalkScript extends ActorScript {
    public float leftX = Float.NaN;
    public float rightX = Float.NaN;
    public float areaWidth = 0;
    public float margin = 0;

    public ActorWalkScript(Actor actor) {
        super(actor);
    }

    @Override
    protected void doTick(long dt) {
        myActor.move(dt);
        float x = myActor.getWorldX();
        // NaN marks a bound as not given. Then the bound is the area edge widened by margin; for
        // example, areaWidth 800 and margin 50 give -50 and 850.
        float left = Float.isNaN(leftX) ? -margin : leftX;
        float right = Float.isNaN(rightX) ? areaWidth + margin : rightX;
        // Only the bound ahead of the motion counts. At vx 0 the script never finishes.
        if ((myActor.vx < 0 && x < left) || (myActor.vx > 0 && x > right)) {
            finish();
        }
    }
}
