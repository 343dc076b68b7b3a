package yo.lib.gl.animals.horse;

import java.util.ArrayList;

import app.render.TextureRegion;
import app.render.TextureSprite;
import core.lib.script.Script;
import rs.lib.gl.animation.Clip;
import rs.lib.gl.animation.Track;
import rs.lib.gl.animation.TrackStack;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.track.TrackScript;
import rs.lib.gl.ui.SpriteSource;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * A horse (or, of role 1, a cow) of a landscape, an actor of its tracks: walking (a step a half of
 * the walk clip, by the leading leg), starting and stopping a walk, grazing and moving the head,
 * with the head up or down. The horse scripts drive it; it tells them of its control points, the
 * moments at which a new move may begin. Its frames are drawn from its sprite source's atlas, the
 * region "body", and "head_down" for the frames with the head down. It faces toward smaller x
 * (direction 1) or larger x (direction 2).
 */
public class Horse extends LandscapeActor {
    /** The tracks and their frame counts; a "head_down" clip lowers the head in its second half. */
    private static final Object[] TRACKS = {"walk", 33, "walk_head_down", 81, "start_walk_left", 12,
            "start_walk_right", 12, "start_walk_head_down_left", 12, "start_walk_head_down_right", 12,
            "stop", 12, "stop_head_down", 12, "graze_left", 24, "graze_right", 24, "head_down", 12};

    public final Signal<Event> onControlPoint = new Signal<>();
    /** The leg that leads the step, 1 or 2; 0 while the horse stands. */
    public int firstLeg = 0;
    public boolean headDown = false;
    public float vectorScale;
    /** The script that drives the horse. */
    public Script script;
    private final int role;
    private final TrackStack trackStack;

    public Horse(LandscapeView view, int role, SpriteSource source) {
        super(view, new Container());
        this.role = role;
        vectorScale = view.getVectorScale();
        TextureAtlas atlas = source.getAtlas();
        Rectangle body = atlas.getRegion("body");
        Rectangle down = atlas.getRegion("head_down");
        ArrayList<Track> tracks = new ArrayList<>();
        // TRACKS is read as name, count pairs. An odd length or a count that is not an Integer
        // throws here.
        for (int i = 0; i < TRACKS.length; i += 2) {
            String name = (String) TRACKS[i];
            int count = (Integer) TRACKS[i + 1];
            ArrayList<DisplayObject> frames = new ArrayList<>();
            for (int f = 0; f < count; f++) {
                // The && binds tighter than ||. Every frame of a graze clip and of a clip with
                // "head_down" in its name uses "head_down", except the "head_down" clip itself,
                // where only frames from count / 2 do (6 to 11 of 12). The body region is used
                // when the atlas has no "head_down".
                boolean isDown = name.contains("graze") || name.contains("head_down") && (!name.equals("head_down") || f >= count / 2);
                TextureSprite frame = new TextureSprite(new TextureRegion(atlas.getTexture(), isDown && down != null ? down : body));
                // Every other frame is a little higher, so a playing clip shows the gait.
                frame.setY(-(f % 2) * vectorScale);
                frames.add(frame);
            }
            tracks.add(new Track(name, new Clip(frames)));
        }
        trackStack = new TrackStack(getContainer(), tracks);
        // The horse first shows the walk clip.
        trackStack.createDisplay("walk");
        // Scaled after the tracks are built, with the same vectorScale their frame offsets use.
        setScale(vectorScale);
    }

    /** The sprites of a horse of the role (0 a horse, 1 a cow) drawn from the atlas. */
    public static SpriteSource createHorseSource(int role, TextureAtlas atlas) {
        return new SpriteSource(atlas);
    }

    /** 0 a horse, 1 a cow. */
    public int getRole() {
        return role;
    }

    public TrackStack getTrackStack() {
        return trackStack;
    }

    /** A moment at which a new move may begin. */
    public void controlPoint() {
        onControlPoint.dispatch(new Event("controlPoint"));
    }

    public TrackScript createStopTrackScript() {
        // Picks the stop clip that matches the head's position, so the head does not jump when the
        // horse stops.
        return new TrackScript(trackStack.createDisplay(headDown ? "stop_head_down" : "stop"));
    }

    /** Walks by its velocity, which its walk script sets. */
    @Override
    public void tick(long dt) {
        // Moves by vx, which stays 0 unless a walk script sets it.
        move(dt);
    }

    @Override
    public void setDirection(int value) {
        super.setDirection(value);
        // The art faces smaller x, so direction 2 mirrors it. Any other value shows it unmirrored.
        getContent().setScaleX(value == 2 ? -1 : 1);
    }

    @Override
    public void dispose() {
        // The script is cancelled before the tracks it drives are disposed.
        if (script != null) {
            script.cancel();
        }
        trackStack.dispose();
        super.dispose();
    }
}
