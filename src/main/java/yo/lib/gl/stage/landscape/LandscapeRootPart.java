package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.mp.display.Container;

/**
 * This is root part directly attached to Landscape.
 */
public class LandscapeRootPart extends LandscapePart {
    /**
     * The part's display container is added straight to the landscape, as the root of the part
     * tree.
     */
    public LandscapeRootPart(Landscape landscape) {
        super();
		setLandscape(landscape);
        landscape.addChild(dob = new Container());
	}

    @Override
    public void attach() {
        isStarted = true;
        isAttached = true;
        attachChildren();
    }

    @Override
    public void detach() {
        isStarted = false;
        isAttached = false;
        detachChildren();
    }

    /**
     * Always indexes child 0 because each child's dispose removes it from the list; the loop would
     * never end if one did not.
     */
    @Override
    public void dispose() {
        //dispose() removes part from children so loop kills parts until children object is empty
        while(children.size() != 0){
            children.get(0).dispose();
        }
        children = new ArrayList<>();
    }
}
