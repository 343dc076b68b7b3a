package yo.lib.gl.ui.forecastPanel;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.render.font.TextLabel;
import app.render.RecordingGLES20;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtils;
import weather.model.WeatherHost;
import weather.model.record.WeatherRecord;
import yo.host.Host;
import yo.host.TestHost;
import yo.app.LauncherStage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class ForecastPanelTest {
    private LauncherStage launcher;

    @After
    public void stop() {
        launcher.stop();
    }

    private static float alpha(DayTile tile) {
        // The alpha of the tile's first child, which these tests read as the selection highlight.
        return tile.getChildAt(0).getAlpha();
    }

    @Test
    public void oneTilePerForecastDayPagedBySwipeAndATappedTileSelectsItsDay() throws Exception {
        launcher = new LauncherStage(300, 600, TestHost.LONDON);
        // A selected tile appears once the live moment has picked today.
        launcher.frames(() -> launcher.ui().getPanel() != null && launcher.ui().getPanel().getSelectedTile() != null);
        ForecastPanel panel = launcher.ui().getPanel();
        Moment moment = launcher.renderer.getYoStage().getModel().momentModel.moment;
        List<DisplayObject> tiles = panel.getTileContainer().getChildren();
        int days = panel.getLocation().info.dates.getForecastDayCount();
        assertTrue(days >= 5);
        // 300 wide holds floor((300 - 74 / 2) / 74) = 3 cells a page, fewer than the days: a tile
        // a day, each 300 / 3.5 wide; those out of view are hidden
        assertEquals(days, tiles.size());
        DayTile today = (DayTile) tiles.get(0);
        DayTile fourth = (DayTile) tiles.get(3);
        DayTile last = (DayTile) tiles.get(days - 1);
        // 300 / 3.5 = 85.7.
        assertEquals(85.7f, today.getWidth(), 1);
        // Tiles sit side by side, so the fourth starts at 3 * 85.7 = 257.
        assertEquals(3 * 85.7f, fourth.getX(), 2);
        assertTrue(today.isToday && today.isVisible() && !last.isVisible());
        assertEquals("Today", ((TextLabel) today.getChildByName("day")).getText());
        // the live moment selects today
        assertSame(today, panel.getSelectedTile());
        assertEquals(ForecastPanel.BUTTON_SELECTED_BACKGROUND_ALPHA, alpha(today), 0);

        // a swipe to the left pages on, by 3 cells less half a cell, as far as the last day
        float y = panel.getY() + 24;
        // A four-point drag from x 250 to 50 along the panel's row.
        launcher.touch(250, y, 200, y, 100, y, 50, y);
        // The scroller is three parents up from a tile; the wait ends when the last tile's right
        // edge reaches 300.
        launcher.frames(() -> fourth.parent.parent.parent.getX() <= 300 - days * 85.7f);
        assertTrue(last.isVisible() && !today.isVisible());

        // a tap on the fourth day selects it: the stage model's moment is on that day, the tile highlighted
        float x = fourth.parent.parent.parent.getX() + fourth.getX() + 40;
        launcher.touch(x, y, x + 1, y);
        assertSame(fourth, panel.getSelectedTile());
        assertEquals(ForecastPanel.BUTTON_SELECTED_BACKGROUND_ALPHA, alpha(fourth), 0);
        // A tile that is not selected drops to alpha 0.5.
        assertEquals(0.5f, alpha(today), 0);
        assertFalse(moment.isLive());
        // The fourth tile is three days after today.
        assertEquals(3, TimeUtils.daysBetween(moment.getLocalTimeMs(), TimeUtils.getLocalNow(0)));

        // a limit set while the panel shows: the tiles come back, those past it marked limited
        panel.setLimitedDayCount(2);
        // Waits until the rebuilt list again has one tile per day.
        launcher.frames(() -> tiles.size() == days);
        // With a limit of 2, the days from index 2 on are marked limited.
        assertTrue(((DayTile) tiles.get(2)).limitedDay && !((DayTile) tiles.get(1)).limitedDay);

        // the count follows the width: 800 wide holds 10 cells, more than the days, so 10 tiles
        launcher.renderer.onSurfaceChanged(null, 800, 600);
        launcher.frames(() -> tiles.size() == 10);
        // Tile 9 at 720 gives cells 80 wide: 800 / 10.
        assertEquals(720, tiles.get(9).getX(), 1);
    }

    @Test
    public void withoutTheForecastThePanelAndTheTimeBarStayHidden() throws Exception {
        // the weather server has no weather for Paris
        launcher = new LauncherStage(300, 600, "\"homeId\": \"2988507\", \"infos\": {\"2988507\": {\"server\": "
                + "{\"id\": \"2988507\", \"name\": \"Paris\", \"path\": \"3017382/3012874/2988507\", \"utcOffset\": 1}}}");
        // Waits until the forecast request has failed, so the checks below see the state with no
        // weather.
        launcher.frames(() -> {
            WeatherRecord record = WeatherHost.getInstance().findRecord(
                    Host.geti().getModel().getLocationManager().createWeatherRequest("#home", "forecast"), false);
            return record != null && record.state.error != null;
        });
        // Waits until the time bar has laid out its hour labels before checking what is visible.
        launcher.frames(() -> launcher.ui().getTimeBar().getTimeLayer().getTxtContainer().getChildren().size() > 0);
        assertFalse(launcher.ui().getPanel().isVisible() || launcher.ui().getTimeBar().isVisible());
        // shown and resized without weather, the panel lays out no tiles
        launcher.ui().getPanel().setVisible(true);
        launcher.renderer.onSurfaceChanged(null, 400, 600);
        launcher.renderer.onDrawFrame(null);
        assertEquals(0, launcher.ui().getPanel().getTileContainer().getChildren().size());
        assertNull(launcher.ui().getTimeBar().getChildByName("temperatureLayer"));
    }
}
