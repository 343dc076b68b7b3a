/*
 * Checks the time bar on a 600 by 600 London launcher stage: the live mark, the cursor and the
 * hour labels at now, temperature labels placed from the forecast, the view of a day picked on the
 * panel, and the moment set by dragging the cursor. Each test starts a fresh LauncherStage and
 * stops it afterwards. Helpers collect the visible text labels of a container and give a label's
 * horizontal centre from its x and width. assertHighestTemperatureShown scans the forecast
 * intervals that overlap a day.
 */
package yo.lib.gl.ui.timeBar;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.render.font.TextLabel;
import app.render.RecordingGLES20;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeFormats;
import rs.lib.mp.time.TimeUtils;
import weather.model.WeatherInterval;
import yo.app.LauncherStage;
import yo.host.TestHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class TimeBarTest {
    private static final long HOUR = 3600000L;
    private LauncherStage launcher;
    private TimeBar bar;

    @Before
    public void start() throws Exception {
        launcher = new LauncherStage(600, 600, TestHost.LONDON);
    }

    @After
    public void stop() {
        launcher.stop();
    }

    private static List<TextLabel> labels(Container c) {
        List<TextLabel> out = new ArrayList<>();
        for (DisplayObject d : c.getChildren()) {
            // Hidden labels are skipped, so sizes and matches count only what is shown.
            if (d.isVisible() && d instanceof TextLabel) out.add((TextLabel) d);
        }
        return out;
    }

    private float centre(DisplayObject d, float width) {
        return d.getX() + width / 2;
    }

    private List<TextLabel> temperatures() {
        return labels((Container) bar.getChildByName("temperatureLayer"));
    }

    /** The day's highest forecast temperature is shown at the middle of its interval. */
    private void assertHighestTemperatureShown(long day) {
        WeatherInterval highest = null;
        for (WeatherInterval i : bar.getLocation().getWeather().forecast.getIntervals()) {
            // An interval overlaps the day when it ends after the day's start and starts before
            // the day's end. When temperatures are equal the earlier interval is kept, because
            // only a strictly higher temperature replaces it.
            if (i.getEnd() > day && i.getStart() < day + 24 * HOUR && (highest == null
                    || i.getWeather().temperature.get() > highest.getWeather().temperature.get())) highest = i;
        }
        // The expected text is the temperature rounded to a whole number, and a matching label
        // must sit within 1 pixel of the interval's midpoint.
        String text = String.valueOf(Math.round(highest.getWeather().temperature.get()));
        float x = bar.getXForTime((highest.getStart() + highest.getEnd()) / 2);
        boolean found = false;
        for (TextLabel label : temperatures()) {
            found |= label.getText().equals(text) && Math.abs(centre(label, label.getWidth()) - x) < 1;
        }
        assertTrue(found);
    }

    @Test
    public void hoursTemperaturesAndNowAlongTheBarAndADragSetsTheTime() {
        // The assignment inside the condition sets bar on each frame, so the helpers below use the
        // time bar present when the wait ends.
        launcher.frames(() -> (bar = launcher.ui().getTimeBar()) != null && bar.getChildByName("temperatureLayer") != null
                && !temperatures().isEmpty());
        Moment moment = launcher.renderer.getYoStage().getModel().momentModel.moment;
        assertSame(moment, bar.getMoment());
        TimeFormat format = TimeFormats.getCurrent();
        TimeLayer timeLayer = bar.getTimeLayer();
        DisplayObject cursor = bar.getChildByName("cursor");
        LiveMark liveMark = null;
        for (DisplayObject d : bar.getChildren()) if (d instanceof LiveMark) liveMark = (LiveMark) d;
        long now = TimeUtils.getLocalNow(0);
        long today = TimeUtils.getDayStart(now);

        // live today: the live mark and the cursor at now; each hour label but the first (the
        // day's end) centred on the hour it names; temperatures from an hour past now on (or
        // tomorrow's, from its start)
        assertTrue(liveMark.isVisible());
        assertEquals(bar.getXForTime(now), centre(liveMark, liveMark.getWidth()), 1);
        assertEquals(bar.getXForTime(now), cursor.getX(), 1);
        List<TextLabel> hours = labels(timeLayer.getTxtContainer());
        assertTrue(hours.size() >= 2);
        for (TextLabel label : hours.subList(1, hours.size())) {
            if (label.getText().equals("Tomorrow")) continue;
            boolean named = false;
            // Hours from the day start up to 30 hours later are tried, so labels past midnight
            // also match.
            for (long t = today; t < today + 30 * HOUR; t += HOUR) {
                named |= format.format(t).equals(label.getText()) && Math.abs(centre(label, label.getWidth()) - bar.getXForTime(t)) < 1;
            }
            assertTrue(label.getText(), named);
        }
        // The lower bound is the smaller of two x values: an hour after now, and tomorrow's start
        // less the side margin. Every temperature centre must be at or right of it, with 1 pixel
        // of slack.
        float first = Math.min(bar.getXForTime(now + HOUR), bar.getXForTime(today + 24 * HOUR) - bar.sideMargin);
        for (TextLabel label : temperatures()) assertTrue(centre(label, label.getWidth()) >= first - 1);

        // tomorrow, picked on the panel: its whole day, marked every 6 hours
        float panelY = launcher.ui().getPanel().getY() + 24;
        launcher.touch(128, panelY, 129, panelY);
        launcher.frames(() -> !moment.isLive());
        long tomorrow = today + 24 * HOUR;
        launcher.frames(() -> labels(timeLayer.getTxtContainer()).size() == 5);
        hours = labels(timeLayer.getTxtContainer());
        for (int i = 0; i < 5; i++) {
            // The fifth mark names the midnight that ends the day but is placed one second
            // earlier. For i = 4 the position is tomorrow plus 24 h minus 1000 ms.
            long t = tomorrow + i * 6 * HOUR - (i == 4 ? 1000 : 0);
            assertEquals(format.format(tomorrow + i * 6 * HOUR), hours.get(i).getText());
            assertEquals(bar.getXForTime(t), centre(hours.get(i), hours.get(i).getWidth()), 1);
        }
        assertFalse(liveMark.isVisible());
        assertHighestTemperatureShown(tomorrow);

        // a drag of the cursor to 15:00 sets that time, and the cursor follows
        float y = bar.getY() + 28;
        float x = bar.getXForTime(tomorrow + 15 * HOUR);
        // The drag passes through the midpoint, so the touch moves in two steps from the cursor to
        // the 15:00 x.
        launcher.touch(cursor.getX(), y, (cursor.getX() + x) / 2, y, x, y);
        launcher.renderer.onDrawFrame(null);
        // The set time must be within 6 * 60000 ms, six minutes, of 15:00.
        assertEquals(tomorrow + 15 * HOUR, moment.getLocalTimeMs(), 6 * 60000);
        assertEquals(x, cursor.getX(), 1);
    }

    @Test
    public void aCursorOffTheStageTakesLiveAndAlphaChangesAndOneLeavesTheStageCleanly() {
        launcher.frames(() -> (bar = launcher.ui().getTimeBar()) != null);
        // This cursor is built apart from the bar's own cursor. Once set live with alpha phase 0,
        // it must report itself hidden.
        TimeBarCursor cursor = new TimeBarCursor(bar);
        cursor.setLive(true);
        cursor.setAlphaPhase(0);
        assertFalse(cursor.isVisible());
        DisplayObject onStage = bar.getChildByName("cursor");
        // Removing the bar's own cursor must leave it with no stage.
        bar.removeChild(onStage);
        assertNull(onStage.getStage());
    }
}
