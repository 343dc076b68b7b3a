package yo.lib.gl.stage.landscape.parts;

import rs.lib.mp.Features;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A part that shows the content of the season of the stage's day: its children show the clips of
 * their names in the season's content container, and find them again in the next one when the
 * season changes. Subclasses load the seasons (doPossibleSeasonChange is called when the season
 * may have changed).
 */
public abstract class SeasonBook extends LandscapePart {
    /** Where the seasons are, for messages. */
    public final String path;
    /** The assets folder of the seasons, null for the landscape's. */
    public String assetsDir;
    /** The season shown in debug builds, whatever the day's; null to follow the day. */
    public String debugSeasonId;
    protected String mySeasonId;
    protected Container myContentContainer;

    public SeasonBook(String root, String assetsDir) {
        super(root);
        path = root;
        this.assetsDir = assetsDir;
    }

    public SeasonBook(String root) {
        this(root, null);
    }

    public abstract DisplayObject buildDobForKey(String name);

    public abstract boolean isContentSet();

    protected abstract void doPossibleSeasonChange();

    /** The season to show. */
    public String resolveSeasonId() {
        // The override applies only in debug builds; otherwise debugSeasonId is ignored.
        if (Features.isDebug && debugSeasonId != null) {
            return debugSeasonId;
        }
        return getStageModel().day.seasonId;
    }

    @Override
    public Container getContentContainer() {
        // Until a season's container is set, the part's own content container is used.
        return myContentContainer != null ? myContentContainer : super.getContentContainer();
    }

    /** The children leave the old container and, if they were attached, show from the new one. */
    public void setContentContainer(Container container) {
        boolean reattach = false;
        for (LandscapePart child : children) {
            // One attached child is enough to reattach them all.
            reattach |= child.isAttached;
            child.detach();
            // Drops the clips down the whole subtree, so that the children look them up again in
            // the new container rather than keeping the old season's.
            dropDobs(child);
        }
        myContentContainer = container;
        if (reattach) {
            // With no children, or none attached, nothing is attached here.
            attachChildren();
        }
    }

    /**
     * Recursive over the whole subtree.
     */
    private static void dropDobs(LandscapePart part) {
        part.dob = null;
        for (LandscapePart child : part.children) {
            dropDobs(child);
        }
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Only a day change, or a full change, can change the season.
        if (delta.all || delta.day) {
            doPossibleSeasonChange();
        }
    }
}
