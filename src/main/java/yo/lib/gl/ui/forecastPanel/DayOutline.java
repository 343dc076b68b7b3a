package yo.lib.gl.ui.forecastPanel;

import app.render.UnitQuad;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Point;

/**
 * A frame around the forecast panel's selected day, two scaled units thick, in the colour it is
 * given. update() places it on the day where it is drawn now.
 */
public class DayOutline extends Container {
    private final ForecastPanel myPanel;
    private final UnitQuad[] mySides = new UnitQuad[4];
    private final Point myPoint = new Point();

    public DayOutline(ForecastPanel panel) {
        myPanel = panel;
        name = "dayOutline";
        for (int i = 0; i < 4; i++) {
            mySides[i] = new UnitQuad();
            addChild(mySides[i]);
        }
    }

    public void update() {
        DayTile tile = myPanel.getSelectedTile();
        // Hidden when no day is selected.
        for (UnitQuad side : mySides) side.setVisible(tile != null);
        // Without a stage the sides stay visible where they were last placed.
        if (tile == null || getStage() == null) return;
        myPoint.setX(0);
        myPoint.setY(0);
        // Converts the tile's origin into the panel's coordinates, reusing myPoint for both steps.
        myPanel.globalToLocal(tile.localToGlobal(myPoint, myPoint), myPoint);
        float x = myPoint.getX();
        float y = myPoint.getY();
        float w = tile.getWidth();
        float h = tile.getHeight();
        // With a skin scale of 1.5 the frame is 3 units thick.
        float t = 2 * getStage().getSkin().getScale();
        // Top, bottom, left, right, all inside the tile's bounds; the corners overlap.
        place(mySides[0], x, y, w, t);
        place(mySides[1], x, y + h - t, w, t);
        place(mySides[2], x, y, t, h);
        place(mySides[3], x + w - t, y, t, h);
    }

    private static void place(UnitQuad side, float x, float y, float w, float h) {
        side.setX(x);
        side.setY(y);
        side.setSize(w, h);
    }
}
