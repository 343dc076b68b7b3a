package yo.lib.gl.stage.landscape.parts.balloon;

import java.util.List;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.Range;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreePart;

/**
 * The hot-air balloons of a landscape. Now and then, while it plays, a balloon (the clip
 * "YoBalloon" of the sprite tree "balloon", painted by a BalloonFactory) takes off from the ground
 * level at a random place and a random distance in zRange (metres), and flies until it leaves the
 * bounds, the land above the ground level. The balloons fly behind the anchor, a clip of the
 * parent's content ("#first": behind all of it).
 */
public class BalloonsPart extends SpriteTreePart {
    /**
     * Counted after finished balloons are removed on each tick.
     */
    private static final int MAX_COUNT = 3;
    public Range zRange = new Range(500, 1500);
    public final String anchorName;
    /**
     * NaN means not set; the bounds then take the land's full height.
     */
    private float groundLevel = Float.NaN;
    private final Rectangle bounds = new Rectangle();
    private BalloonFactory factory;
    private long waitMs;

    private final EventListener<Event> onTick = e -> {
        // Time counts only while the landscape plays, so no balloon is launched while it is
        // paused.
        if (isPlay()) {
            tick(getStageModel().ticker.deltaMs);
        }
    };

    public BalloonsPart(String name, String anchorName) {
        super("balloon", name, null);
        this.anchorName = anchorName;
    }

    /** In pixels of the land. */
    public void setGroundLevel(float y) {
        groundLevel = y;
    }

    /**
     * Returns the same rectangle on every call, so its values change with the next call.
     */
    public Rectangle getBounds() {
        LandPart land = getView().land;
        bounds.setX(0);
        bounds.setY(0);
        bounds.setWidth(land.getWidth());
        bounds.setHeight(Float.isNaN(groundLevel) ? land.getHeight() : groundLevel);
        return bounds;
    }

    public float randomiseTargetZ() {
        // Uniform between start and end. With 500 to 1500, a random 0.25 gives 750.
        return zRange.getStart() + (float) Math.random() * (zRange.getEnd() - zRange.getStart());
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        Container c = parent.getContentContainer();
        DisplayObject anchor = "#first".equals(anchorName) ? null : c.getChildByName(anchorName);
        if (anchor != null || "#first".equals(anchorName)) {
            // Inserted at the anchor's index, so the balloons are drawn just behind it; "#first"
            // uses index 0. If the anchor is not found, the dob is not added.
            c.addChildAt(dob, anchor == null ? 0 : c.getChildren().indexOf(anchor));
        }
    }

    @Override
    protected boolean doNeedContent() {
        return true;
    }

    @Override
    protected Container doCreateContent(SpriteTree spriteTree) {
        factory = new BalloonFactory(getStageModel());
        // The first balloon can take off about a second after the content is built.
        waitMs = 1000;
        return new Container();
    }

    @Override
    protected void doAfterAddContent() {
        getStageModel().ticker.onTick.add(onTick);
    }

    @Override
    protected void doBeforeRemoveContent() {
        getStageModel().ticker.onTick.remove(onTick);
    }

    private void tick(long dt) {
        List<DisplayObject> balloons = myContent.getChildren();
        // Walks backward so that removing a child does not skip the next one.
        for (int i = balloons.size() - 1; i >= 0; i--) {
            if (balloons.get(i).isDisposed()) {
                myContent.removeChild(balloons.get(i));
            }
        }
        waitMs -= dt;
        // waitMs keeps falling while three balloons fly, so a new one can take off on the first
        // tick after one leaves.
        if (waitMs > 0 || balloons.size() >= MAX_COUNT) {
            return;
        }
        // The next take-off comes 20 to 60 seconds later.
        waitMs = 20000 + (long) (Math.random() * 40000);
        Container display = (Container) getSpriteTree().buildDob(Balloon.SYMBOL_ID);
        factory.randomiseBalloon(display);
        Balloon balloon = new Balloon(this, display);
        balloon.autoZFloat = true;
        balloon.perspectiveDistance = zRange.getStart();
        Rectangle r = getBounds();
        balloon.setWorldX(r.getX() + (float) Math.random() * r.getWidth());
        // Takes off from the bottom of the bounds, which is the ground level when one is set.
        balloon.setWorldY(r.getY() + r.getHeight());
        myContent.addChild(balloon);
        balloon.setWorldZ(randomiseTargetZ());
    }
}
