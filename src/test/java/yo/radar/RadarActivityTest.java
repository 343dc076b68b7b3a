/*
 * Robolectric tests of RadarActivity against the radar routes of the Servers rule's test server.
 * Each activity is opened with an intent that carries the server URL, New York's coordinates and
 * id, and a location category. Before each test the location info for id 5128581 is downloaded,
 * and after each test the paid flag is set back to false. The tests check the map centre and zoom,
 * the frame timeline and time badge, playback and stepping, retry after failed loads, the buy
 * button, and the drawn layout. They reach into the activity's views through the helpers at the
 * end.
 */
package yo.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.TestHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.core.Log;
import common.radar.map.RadarMap;
import common.radar.map.geo.LatLng;
import common.radar.map.geo.ScreenPoint;
import common.radar.map.geo.util.ProjectionUtils;
import common.radar.map.tile.Tile;
import common.radar.map.tile.state.TileState;
import stub.RadarRoutes;
import yo.app.R;
import yo.host.Host;
import yo.host.store.StoreLauncher;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineItem;
import yo.radar.view.TimeLineSeekBar;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * New York's coordinates. The same pair goes into the intent and is later checked as the map's
     * centre.
     */
    private static final double LAT = 40.71427;
    private static final double LON = -74.00597;
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    @Before
    public void startServerAndKnowNewYork() throws Exception {
        // Downloads the info that the intent's resolved location id 5128581 refers to, and fails
        // the test if the download does not succeed.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new LocationInfoRequest("5128581"));
        task.start();
        waitFor(task::isFinished);
        assertTrue(task.isSuccess());
    }

    @After
    public void stopServer() {
        // Resets the paid flag, which the playback test turns on.
        StoreLauncher.setPaidForTest(false);
    }

    @Test
    public void opensAtTheIntentLocationAndShowsTheNewestFrameAsLiveWithItsLocalTime() throws Exception {
        Activity activity = openAndWait("us");
        RadarMap map = map(activity);
        assertEquals(6, map.getZoom());
        // The centre is found by projecting the map view's middle pixel back to latitude and
        // longitude. The 0.01 degree tolerance absorbs pixel rounding.
        LatLng center = map.getMapProjection().fromScreenLocation(new ScreenPoint(map.getWidth() / 2, map.getHeight() / 2));
        assertEquals(LAT, center.getLatitude(), 0.01);
        assertEquals(LON, center.getLongitude(), 0.01);

        List<TimeLineItem> items = items(activity);
        assertEquals(RadarRoutes.FRAME_COUNT, items.size());
        TimeLineItem newest = items.get(items.size() - 1);
        assertTrue(newest.getLive());
        assertEquals("LIVE", newest.getLabel());
        // The newest frame must lie within one frame step plus one minute of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - newest.getTime()) < RadarRoutes.FRAME_STEP_MS + 60000);
        // The badge shows the live frame's time on New York's clock (UTC-5).
        assertEquals(clock(newest.getTime()), badge(activity).getText().toString());
        // The oldest frame is labelled with its clock time, unlike the newest frame, which is
        // labelled LIVE.
        assertEquals(clock(items.get(0).getTime()), items.get(0).getLabel());
        // The seek bar starts on the last index, which is the newest frame.
        assertEquals(items.size() - 1, seekBar(activity).getProgress());

        // Waits until every tile of the selected frame has loaded. The first tile must then belong
        // to the newest frame and carry a bitmap.
        waitFor(() -> selectedTiles(map).stream().allMatch(t -> t.getState() == TileState.STATE_LOADED));
        assertEquals(newest.getTime(), selectedTiles(map).get(0).getFrame().getTime());
        assertNotNull(selectedTiles(map).get(0).getBitmap());
    }

    @Test
    public void otherSourcesShowTheLiveFrameAsLiveInTheBadge() throws Exception {
        // With category world instead of us, the badge reads LIVE rather than a clock time.
        Activity activity = openAndWait("world");
        assertEquals("LIVE", badge(activity).getText().toString());
    }

    @Test
    public void playAdvancesThroughTheFramesAndStopsStepsMoveOneFrameAndScrubbingSelects() throws Exception {
        // The playback controls are shown only when paid, as the buy test shows. The flag is
        // therefore set before the activity opens.
        StoreLauncher.setPaidForTest(true);
        Activity activity = openAndWait("us");
        RadarMap map = map(activity);
        RadarPlayButton top = activity.findViewById(R.id.top_button);
        assertEquals(View.VISIBLE, top.getVisibility());
        // The top control's children, as the clicks below use them: 0 steps back, 1 plays or
        // pauses, 2 steps forward.
        Button play = (Button) top.getChildAt(1);
        int last = RadarRoutes.FRAME_COUNT - 1;

        // Pressing play first jumps to frame 0.
        play.performClick();
        assertEquals(0, seekBar(activity).getProgress());
        assertEquals("Pause", play.getText().toString());
        // Each 500 ms of main-looper time advances one frame, and the selected tiles follow the
        // seek bar's index.
        for (int i = 1; i <= last; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(i, seekBar(activity).getProgress());
            assertEquals(items(activity).get(i).getTime(), selectedTiles(map).get(0).getFrame().getTime());
        }
        // After the last frame, playback stops by itself, and a further 1500 ms leaves the bar on
        // the last frame.
        assertEquals("Play", play.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(last, seekBar(activity).getProgress());

        // Steps back and then forward from the last frame. The badge shows the clock time of the
        // frame stepped to.
        top.getChildAt(0).performClick();
        assertEquals(last - 1, seekBar(activity).getProgress());
        assertEquals(clock(items(activity).get(last - 1).getTime()), badge(activity).getText().toString());
        top.getChildAt(2).performClick();
        assertEquals(last, seekBar(activity).getProgress());

        // A drag on the controls moves the timeline to the frame under the finger.
        SeekBar bar = seekBar(activity);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The track excludes the padding, and index 2 of last + 1 frames sits at 2/last of the
        // track. For example, if last were 10 and the track 500 px, the touch would land 100 px
        // right of the left padding.
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Window coordinates, vertically centred on the bar, sent through the activity's dispatch
        // so the touch reaches the bar as a real drag would.
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + bar.getPaddingLeft() + track * 2 / last, at[1] + bar.getHeight() / 2f);
        touch(activity, MotionEvent.ACTION_UP, at[0] + bar.getPaddingLeft() + track * 2 / last, at[1] + bar.getHeight() / 2f);
        assertEquals(2, bar.getProgress());
        assertEquals(items(activity).get(2).getTime(), selectedTiles(map).get(0).getFrame().getTime());
    }

    @Test
    public void aFailedLoadShowsRetryWhichReloadsAndATappedErrorTileLoadsAgain() throws Exception {
        // The first capabilities request fails, so the activity opens into its error state.
        servers.server.radar().failCapabilities(1);
        // The tile under New York at zoom 6 fails once for each frame.
        servers.server.radar().failTile(6, 18, 24, RadarRoutes.FRAME_COUNT);
        // open rather than openAndWait, because no frames arrive before retry is pressed.
        Activity activity = open("us");
        Button retry = activity.findViewById(R.id.retry_button);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Retry", retry.getText().toString());
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        retry.performClick();
        // Retry hides itself at once. The frames then load on the second request.
        assertEquals(View.GONE, retry.getVisibility());
        waitFor(() -> items(activity).size() == RadarRoutes.FRAME_COUNT);
        RadarMap map = map(activity);
        // Waits for every selected tile to stop loading, then keeps the one in error. It must be
        // the tile at x 18, y 24 set up to fail.
        waitFor(() -> selectedTiles(map).stream().noneMatch(t -> t.getState() == TileState.STATE_LOADING));
        Tile failed = null;
        for (Tile t : selectedTiles(map)) {
            if (t.getState() == TileState.STATE_ERROR) failed = t;
        }
        assertNotNull(failed);
        assertEquals(18, failed.getX());
        assertEquals(24, failed.getY());
        // The failed tile's bounds, projected into screen pixels.
        RectF rect = ProjectionUtils.toScreenRect(map.getMapProjection(), failed.getBounds());
        // A point of the tile on the map, above the controls.
        int[] mapAt = new int[2];
        map.getLocationOnScreen(mapAt);
        int[] controlsAt = new int[2];
        activity.findViewById(R.id.bottom_section).getLocationOnScreen(controlsAt);
        float x = rect.centerX();
        // y is the middle of the tile's span after clipping it between the map's top and the
        // controls' top, so the tap lands where the tile is visible. For example, tile 100..900,
        // map top 50 and controls at 700 give y = (100 + 700) / 2 = 400.
        float y = (Math.max(rect.top, mapAt[1]) + Math.min(rect.bottom, controlsAt[1])) / 2;
        assertTrue(rect.contains(x, y) && y < controlsAt[1]);

        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        // The tap starts the load again at once, and the test then waits for this second attempt
        // to finish loaded.
        assertEquals(TileState.STATE_LOADING, failed.getState());
        Tile retried = failed;
        waitFor(() -> retried.getState() == TileState.STATE_LOADED);
    }

    @Test
    public void getFullVersionOpensTheStoreWhichLeavesItUnpaid() throws Exception {
        Activity activity = openAndWait("us");
        Button buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Get Full Version", buy.getText().toString());
        // When unpaid, the playback controls are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());

        buy.performClick();
        // The store launch is checked through the log text, which must name source 3. The license
        // manager must still report no full version.
        assertTrue(Log.getLogText().contains("(source 3)"));
        assertFalse(Host.geti().getModel().getLicenseManager().isFullVersion());
    }

    /**
     * Runs with native graphics so that views are measured and drawn with real pixels. The three
     * legend sections must show their titles and an image with width. The main views must be shown
     * with a size, and the whole decor view is drawn into a PNG under target.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreenIsLaidOutReadably() throws Exception {
        Activity activity = openAndWait("us");
        waitFor(() -> selectedTiles(map(activity)).stream().allMatch(t -> t.getState() == TileState.STATE_LOADED));
        View legend = activity.findViewById(R.id.control_bar_legend);
        String[] titles = {"Rain", "Sleet", "Snow"};
        int[] sections = {R.id.section_1, R.id.section_2, R.id.section_3};
        for (int i = 0; i < 3; i++) {
            View section = legend.findViewById(sections[i]);
            assertEquals(titles[i], ((TextView) section.findViewById(R.id.title)).getText().toString());
            assertTrue(section.findViewById(R.id.image).getWidth() > 0);
        }
        View screen = activity.getWindow().getDecorView();
        for (int id : new int[]{R.id.map, R.id.control_bar, R.id.portrait_time_badge, R.id.buy_button}) {
            View v = activity.findViewById(id);
            assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
            assertTrue(v.isShown());
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The try block closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "radar.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Intent intent(String category) {
        // The base URL points at the test server's radar route. The category selects the badge
        // behaviour that the first two tests check.
        return new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("extra_base_url", servers.server.baseUrl() + "/radar")
                .putExtra("extra_lat", LAT)
                .putExtra("extra_long", LON)
                .putExtra("extra_resolved_location_id", "5128581")
                .putExtra("extra_loc_cat", category);
    }

    private Activity open(String category) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(RadarActivity.class, intent(category)).setup().get();
    }

    private Activity openAndWait(String category) throws Exception {
        Activity activity = open(category);
        // Ready means every frame has a timeline label and the time badge is visible.
        waitFor(() -> items(activity).size() == RadarRoutes.FRAME_COUNT && badge(activity).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Idles the main looper so that whatever the touch posted has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String clock(long utc) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        // A fixed offset of five hours behind UTC, so 17:30 UTC formats as 12:30.
        format.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        return format.format(new Date(utc));
    }

    private static RadarMap map(Activity activity) {
        // The RadarMap is the first child of the map container.
        return (RadarMap) ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(0);
    }

    /** The tiles the map shows opaque: the selected frame's. */
    private static List<Tile> selectedTiles(RadarMap map) {
        // Reads the list afresh on every call, so polling lambdas see the current tiles.
        return map.getTileLayers().get(1).getTiles();
    }

    private static TextView badge(Activity activity) {
        return activity.findViewById(R.id.portrait_time_badge);
    }

    private static TimeLineSeekBar timeline(Activity activity) {
        return ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getTimeLineSeekBar();
    }

    private static SeekBar seekBar(Activity activity) {
        return timeline(activity).getSeekBarWithLabel().getSeekBar();
    }

    private static List<TimeLineItem> items(Activity activity) {
        // The label row is the second child of the seek bar's container, and each label view
        // carries its TimeLineItem as its tag.
        ViewGroup labels = (ViewGroup) timeline(activity).getSeekBarWithLabel().getChildAt(1);
        List<TimeLineItem> items = new ArrayList<>();
        for (int i = 0; i < labels.getChildCount(); i++) {
            TimeLineItem item = (TimeLineItem) labels.getChildAt(i).getTag();
            // Each label's shown text must equal its item's label, so every call to items also
            // checks the labels.
            assertEquals(item.getLabel(), ((TextView) labels.getChildAt(i)).getText().toString());
            items.add(item);
        }
        return items;
    }
}
