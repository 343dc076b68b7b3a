/*
 * Shows a weather radar map whose tile overlay steps through timed frames, with a timeline seek
 * bar, play buttons, a colour legend and swappable scenes for loading and main content.
 * doCreateView reads intent extras, initialises RadarConfig, builds the RadarModel and wires the
 * views; onStart starts the asynchronous map load, and the map-ready callback runs setupMap, which
 * chains a TileDataSource, TileRepository and TileImageLoader into a TileOverlayController and
 * subscribes to its events. When the controller reports ready with more than one frame,
 * controllerListener builds the location, fills the timeline and reveals the controls. Frame
 * position flows both ways: controller index changes move the seek bar, and user drags select a
 * controller frame. The destroyed flag, set in onDestroyView and cleared in doCreateView, stops
 * delayed loops and timeline callbacks that arrive after the view is gone.
 */
package yo.radar;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.transitionseverywhere.Scene;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.core.AppHost;
import app.core.Log;
import lib.base.DeviceProfile;
import common.app.android.display.DisplayUtils;
import common.app.collections.CollectionUtils;
import common.radar.map.MapProjection;
import common.radar.map.RadarMap;
import common.radar.map.config.RadarConfig;
import common.radar.map.data.TileDataSource;
import common.radar.map.data.TileRepository;
import common.radar.map.geo.LatLng;
import common.radar.map.geo.LatLngBounds;
import common.radar.map.geo.MarkerOptions;
import common.radar.map.geo.ScreenPoint;
import common.radar.map.geo.util.ProjectionUtils;
import common.radar.map.image.TileImageLoader;
import common.radar.map.log.RadarLog;
import common.radar.map.tile.LocationCategories;
import common.radar.map.tile.LocationCategory;
import common.radar.map.tile.RadarFrame;
import common.radar.map.tile.Tile;
import common.radar.map.tile.TileOverlayController;
import common.radar.map.tile.TileSourceType;
import common.radar.map.tile.state.TileState;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Features;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Event;
import rs.lib.util.StringUtil;
import rs.lib.util.Utils;
import rs.weather.radar.foreca.model.CapabilitiesData;

import core.app.ui.BaseFragment;
import shared.util.io.StreamUtils;
import shared.util.view.anim.ViewAnimations;

import yo.app.R;
import yo.host.Host;
import yo.host.license.LicenseManager;
import yo.host.store.StoreLauncher;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.utils.GsonUtils;
import yo.lib.utils.IoUtils;
import yo.radar.config.OverlayConfigFactory;
import yo.radar.model.RadarModel;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineItem;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.WeatherCellsBar;

public class RadarFragment extends BaseFragment {
    private static final String TAG = "YoRadar::RadarFragment";
    /**
     * Read from the intent in doCreateView and handed to RadarConfig.init; setupMap also uses it
     * as the TileDataSource base, so it must be set before the map becomes ready.
     */
    private String baseUrl = null;
    private String networkId = null;
    private String contentProviderId = null;
    private Button buyButton;
    private TextView memInfoText;
    private TextView tileInfoText;
    private MapTouchInterceptView mapTouchInterceptView;
    private View bottomSection;
    private View touchInterceptor;


    /**
     * Taken from the "extra_api" extra with default 1, logged, and passed to the
     * TileOverlayController constructor.
     */
    private int api = 1;
    /**
     * Becomes the id of the Location that controllerListener builds; that location's utcOffset
     * drives every time label on the timeline and badge.
     */
    private String resolvedLocationId;
    /**
     * Set by the map touch interceptor when it claims a touch on a tile in error state; onMapTouch
     * reads it to retry that tile and then clears it.
     */
    private Tile interceptingTile;
    /**
     * Time label over seek bar thumb
     */
    private TextView timeBadge;
    /**
     * Starts at -1, which matches no scene constant, so the first switchScene call is never
     * skipped by its equality check.
     */
    private int currentState = -1;
    private RadarModel radarModel;
    private View legendView;
    private RadarTimeControlBar timeControlBar;
    /**
     * Reposts the debug memory and tile stats loops every 1000 ms; both loops end once destroyed
     * is set.
     */
    private Handler handler = new Handler();
    private ViewGroup contentContainer;
    private RadarMap map;
    private MapProjection mapProjection;
    private TileOverlayController tileOverlayController;
    /**
     * Set true at the end of setupMap's camera setup; onStart skips loadMapAsync while it is true,
     * and onDestroyView clears it so a recreated view loads the map again.
     */
    private boolean mapReady;
    private int loadCounter = 0;
    private Button retryButton;
    /**
     * Replaced in doCreateView by the category named in "extra_loc_cat", and passed to the
     * TileOverlayController in setupMap.
     */
    private LocationCategory locationCat = LocationCategory.UNITED_STATES;


    /**
     * Radar page play button, not in the time control bar. May be hidden in landscape mode.
     */
    private RadarPlayButton topPlayButton;
    /**
     * Active play button: the top button or the one in the time control bar.
     */
    private RadarPlayButton playButton;
    /**
     * When true, setupMap gives the data source a supplier that parses the bundled capabilities
     * asset through getCapabilities.
     */
    private boolean useAssetCapabilities = false;
    /**
     * Computed once per view creation from the current configuration; it picks the legend view,
     * the time badge and which play button is active.
     */
    private boolean landscape;


    /**
     * With retain-instance off, a configuration change recreates the fragment, so landscape and
     * the view lookups are redone for the new orientation.
     */
    public RadarFragment() {
        setRetainInstance(false);
        setLogTag("RadarFragment");
    }

    /**
     * Subscribed to the controller's onFrameIndexChanged, so playback moves the seek bar thumb to
     * the current frame index.
     */
    private void onProgressValue(Integer index) {
        setTimelineProgress(index);
    }

    /**
     * Looks up the frame by seek bar index, converts its time to local time with the location's
     * utcOffset, and shows the localized "LIVE" word for a live frame unless the source is
     * NWS_RADAR, which keeps the clock time. radarModel.location must already be set, which
     * controllerListener does before the timeline is used.
     */
    private void showTimeLabel(int index) {
        RadarFrame frame = tileOverlayController.getFrames().get(index);
        String time = TimeLineSeekBar.formatTime(TimeUtils.toLocalTime(frame.getTime(), radarModel.location.getInfo().utcOffset()));
        if (tileOverlayController.getSourceType() != TileSourceType.NWS_RADAR && frame.live) {
            time = Localizer.get("LIVE");
        }
        timeBadge.setText(time);
        timeBadge.setVisibility(View.VISIBLE);
    }

    /*
     * Fills the timeline with the controller's frames
     * */
    private void setupTimeline() {
        // Both the seek bar and the frame list are read once; the anonymous visitor below captures
        // them.
        final TimeLineSeekBar timeSeekBar = timeControlBar.getTimeLineSeekBar();
        final List<RadarFrame> frames = tileOverlayController.getFrames();
        if (frames.isEmpty()) {
            return;
        }

        final String liveLabel = Localizer.get("LIVE");
        // Finds the frame flagged live; the seek bar starts on that index below.
        int liveIndex = CollectionUtils.indexOf(frames, new CollectionUtils.Finder<RadarFrame>() {
            @Override
            protected boolean test() {
                return getItem().live;
            }
        });

        // The seek bar range is frame indices, so progress values map straight to frames: 5 frames
        // give max 4 and progress 0..4.
        timeSeekBar.setMax(frames.size() - 1);
        final List<TimeLineItem> items = new ArrayList<>();
        CollectionUtils.forEach(frames, new CollectionUtils.Visitor<RadarFrame>() {
            @Override
            public void run() {
                String label = item.live ? liveLabel : TimeLineSeekBar.formatTime(TimeUtils.toLocalTime(item.getTime(), radarModel.location.getInfo().utcOffset()));
                // Spreads labels evenly from 0 to 1; with 5 frames, index 2 sits at 2/4 = 0.5.
                // Only controllerListener reaches this, after it has checked for at least two
                // frames, so the divisor is at least 1.
                float position = (float) index / (frames.size() - 1);
                items.add(new TimeLineItem(label, item.live, item.getTime(), position));
            }
        });
        timeSeekBar.setValues(items);

        timeSeekBar.setProgress(liveIndex);
        timeSeekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
            // Per-listener memory of the last handled progress, used to drop repeated callbacks
            // with the same value.
            private int lastProgress;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTimelineTouchStart(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (lastProgress == progress) return; // ignore repeated progress values
                lastProgress = progress;

                onTimelineProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTimelineTouchStop(seekBar);
            }
        });
    }

    /**
     * Called when the controller reports playback stopped: hides the time badge and puts the
     * active play button back to action state 0.
     */
    private void resetPlayButton(Object e) {
		hideTimeBadge();
        if (timeControlBar != null) playButton.setActionState(0);
    }


    /* Sets GradientDrawable color to specified view */
    private static void tintBackground(View view, Drawable drawable, int tintColor) {
        // Works on a mutated copy from the drawable's constant state, so changing the colour does
        // not alter other drawables loaded from the same resource; a drawable that is not a
        // GradientDrawable leaves the view's background unchanged.
        Drawable copy = drawable.getConstantState().newDrawable().mutate();
        if (copy instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) copy;
            gradientDrawable.setColor(tintColor);
            view.setBackground(gradientDrawable);
        }
    }

    /**
     * Ignores a request for the scene already shown; otherwise records the new state first and
     * then enters the scene built from the layout that sceneLayoutFor picks, inside
     * contentContainer.
     */
    private void switchScene(final int state) {
        if (state == currentState) return;

        currentState = state;
        int layoutResId = sceneLayoutFor(state);
        Scene scene = Scene.getSceneForLayout(contentContainer, layoutResId, getActivity());
        runSceneTransition(state, scene);
    }

    /**
     * One tick of the memory stats loop: showMemStats reposts this method after 1000 ms, and the
     * destroyed check ends the chain.
     */
    private void updateMemStatsLoop() {
        if (destroyed) return;
        showMemStats();
    }

    private void runSceneTransition(final int state, Scene scene) {
        // The exit action stored on this scene runs when another scene later replaces it, so
        // releaseScene receives the state being left, while the enter action runs for the state
        // just entered.
        scene.setExitAction(() -> RadarFragment.this.onSceneExit(state));

        scene.setEnterAction(() -> RadarFragment.this.onSceneEnter(state));
        // Entering a layout-based scene inflates its layout into contentContainer synchronously,
        // so its views can be looked up right after this call.
        scene.enter();
    }

    private boolean checkMapService() {
        // When the service is missing an error dialog is shown and onStart does not load the map.
        if (!map.isMapServiceAvailable()) {
            map.showErrorDialog();
            return false;
        }
        return true;
    }

    /**
     * One tick of the tile stats loop, paired with showTileStats the same way as the memory loop.
     */
    private void updateTileStatsLoop() {
        if (destroyed) return;
        showTileStats();
    }

    /**
     * Reads the whole capabilities asset into bytes, decodes them with the platform default
     * charset and parses the JSON with Gson into CapabilitiesData; on an IOException it logs the
     * trace and returns null.
     */
    private CapabilitiesData readCapabilitiesJson() {
        InputStream is = null;
        try {
            is = getActivity().getAssets().open("radar/capabilities_response.json");
            byte[] buffer = StreamUtils.readBytes(is);
            String json = new String(buffer);
            return GsonUtils.fromJson(json, CapabilitiesData.class);
        } catch (IOException ex) {
            ex.printStackTrace();
            IoUtils.closeSilently(is);
            return null;
        }
    }

    /**
     * The advanced flag is true in debug builds or with the full version. Landscape plus advanced
     * makes the control bar's own play button active; portrait plus advanced shows the top button;
     * without advanced, neither is shown and playButton stays the hidden top button. Must run
     * after radarModel.location is set, since the timeline reads its utcOffset.
     */
    private void updateControls() {
        LicenseManager yoSettings = Host.geti().getModel().getLicenseManager();
        boolean advanced = Features.isDebug || yoSettings.isFullVersion();
        boolean useSmallButtons = landscape && advanced;
        timeControlBar.setPlayVisible(useSmallButtons);
        if (useSmallButtons) {
            playButton = timeControlBar.getPlayButton();
        }
        topPlayButton.setVisibility(landscape || !advanced ? View.GONE : View.VISIBLE);

        //setup timeline
        TimeLineSeekBar seekBar = timeControlBar.getTimeLineSeekBar();
        seekBar.setTimeZone(radarModel.location.getInfo().utcOffset());
        setupTimeline();

        // Step listeners go on whichever button is active at this point, so this must follow the
        // playButton choice above.
        playButton.stepBackward.add(e -> onStepBackward(e));
        playButton.stepForward.add(e -> onStepForward(e));

        WeatherCellsBar weatherCellsBar = seekBar.getWeatherCellsBar();
        radarModel.attachWeatherCellsBar(weatherCellsBar);

        // Requests a new layout pass so the wrapper is re-measured after the button visibility
        // changes above.
        View controlWrapper = findViewById(R.id.control_wrapper);
        controlWrapper.requestLayout();
    }

    private void throwNotImplemented() {
        throw new java.lang.Error("NOT implemented");
    }

    /**
     * Applies one colour with SRC_IN to both the indeterminate and the determinate drawable, so
     * the bar looks the same in either mode; it runs when the loading scene is entered, after that
     * scene's views are in the container.
     */
    private void tintProgressBars() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Plays the hide animation only when the badge is visible, so a hidden badge is not animated
     * again.
     */
    private void hideTimeBadge() {
    	if (timeBadge.getVisibility() == View.VISIBLE) ViewAnimations.hide(timeBadge);
	}

    /**
     * getGlobalVisibleRect and getRawX/getRawY are both screen coordinates, so the test holds
     * wherever the button sits in the hierarchy; returns true when the touch misses the button.
     */
    private boolean isTouchOutsidePlayButton(MotionEvent event) {
        Rect playButtonRect = new Rect();
        playButton.getGlobalVisibleRect(playButtonRect);
        return !playButtonRect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private void onSceneExit(int state) {
        releaseScene(state);
    }

    private void onSceneEnter(int state) {
        enterState(state);
    }

    private void enterState(int state) {
        switch (state) {
            case SCENE_DEMO:
                throwNotImplemented();
                break;
            case SCENE_MAIN:
                enterMainState();
                break;
            case SCENE_MAP_LOADING:
                // The loading scene hides the retry button; onLoadError shows it again once
                // loading fails.
                retryButton.setVisibility(View.GONE);
                tintProgressBars();
                break;
        }
    }

    /**
     * Asks the controller to reload all frames; the load events it fires switch scenes through
     * onLoadingStarted and onLoadingFinished.
     */
    private void onRetryClick(View view) {
        RadarLog.debug(TAG, "onRetry");
        tileOverlayController.reload();
    }

    private void onBuyClick(View view) {
        StoreLauncher.open(getActivity(), 3);
    }

    private void releaseScene(int state) {
        switch (state) {
            case SCENE_DEMO:
                break;
            case SCENE_MAIN:
                break;
            case SCENE_MAP_LOADING:
                break;
        }
    }

    /* Reverses the color order for RTL layouts */
    private void mirrorForRtl(int[] colors) {
        if (getResources().getBoolean(R.bool.is_rtl)) {
            for (int i = 0; i < colors.length / 2; i++){
                int temp = colors[colors.length - 1 - i];
                colors[colors.length - 1 - i] = colors[i];
                colors[i] = temp;
            }
        }
    }

    /**
     * Gives each of the three legend sections a left-to-right gradient with rounded corners and a
     * localized title; the arrays at each index must stay in the same order, since the loop pairs
     * section id, colours and title by index.
     */
    private void setupLegend(View rootView) {
        int [] sectionIds = {R.id.section_1, R.id.section_2, R.id.section_3};
        int [][] gradientColors = {
                {0xFF00E182, 0xFF00C855, 0xFF00A541, 0xFF008737, 0xFF006E32, 0xFF005F28, 0xFFFFEB00, 0xFFF56400, 0xFFEB008C, 0xFF7C007C},
                {0xFFFFC8DE, 0xFF8C0A69},
                {0xFF3CF0FA, 0xFF050055}
        };
        String[] titles = {Localizer.get("Rain"), Localizer.get("Sleet"), Localizer.get("Snow")};

        // The bound of 3 matches the length of sectionIds, gradientColors and titles.
        for (int i = 0; i < 3; i++) {
            View layout = rootView.findViewById(sectionIds[i]);
            View imageView = layout.findViewById(R.id.image);
            int[] colors = gradientColors[i];
            mirrorForRtl(colors);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gradient.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
            imageView.setBackground(gradient);
            TextView titleText = layout.findViewById(R.id.title);
            titleText.setText(titles[i]);

            // Fit the sleet gradient width to its title
            if (i == 1) {
                if (DeviceProfile.narrowScreen) {
                    // Measuring with an unspecified spec yields the title's natural single-pass
                    // width, which the sleet gradient width is derived from.
                    titleText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int textWidth = titleText.getMeasuredWidth();
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    // Minimal gradient width is 60dp
                    int lrPadding = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                    // Width is the larger of 60dp and the text width minus both margins; with a
                    // 200px title, a 16px margin and 60dp equal to 120px, max(120, 200 - 32) gives
                    // 168px.
                    layoutParams.width = Math.max(DisplayUtils.dpToPx(getActivity(), 60), textWidth - 2 * lrPadding);
                    imageView.setLayoutParams(layoutParams);
                }
            }
        }
    }


    /**
     * The ready flag is ignored; setup always runs on the stored map.
     */
    private void onMapReady(Boolean ready) {
        setupMap(this.map);
    }

    /**
     * Makes the bottom section visible and slides it in. At animation start the touch interceptor
     * is sized to the control wrapper's height so drags over the controls reach the seek bar, and
     * the model is told the controls are shown; in landscape the legend appears when the animation
     * ends.
     */
    private void showBottomSection() {
        bottomSection.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                View controlWrapper = findViewById(R.id.control_wrapper);
                ViewGroup.LayoutParams layoutParams = touchInterceptor.getLayoutParams();
                layoutParams.height = controlWrapper.getHeight();
                touchInterceptor.setLayoutParams(layoutParams);
                radarModel.onControlsShown();
            }

            public void onAnimationEnd(Animation animation) {
                if (landscape) legendView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        bottomSection.startAnimation(animation);
    }

    private void showMemStats() {
        // Sizes are divided by 1048576 bytes per MB, so a 268435456-byte heap limit shows as
        // 256MB.
        String text = "Memmory stats." +
                "\nTotal: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB" +
                "\nConsumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB" +
                "\nSkyview support team.";
        memInfoText.setText(text);
        // Reschedules itself through updateMemStatsLoop, which stops once the view is destroyed.
        handler.postDelayed(() -> updateMemStatsLoop(), 1000);
    }

    private void onStepBackward(Event e) {
        tileOverlayController.stepBackward();
    }

    /**
     * Shows zero counts while no controller exists, before the map is ready or after
     * onDestroyView.
     */
    private void showTileStats() {
        int count = 0;
        int requestCount = 0;
        if (tileOverlayController != null) {
            count = tileOverlayController.getTileCount();
            requestCount = tileOverlayController.getRequestCount();
        }
        String text = "Tiles stats." +
                "\ntotal count: " + count +
                "\nrequest count: " + requestCount;

        tileInfoText.setText(text);
        handler.postDelayed(() -> updateTileStatsLoop(), 1000);
    }

    private void onStepForward(Event e) {
        tileOverlayController.stepForward();
    }

    private void showNetworkError() {
        Toast toast = Toast.makeText(getActivity(), Localizer.get("Network error"), Toast.LENGTH_SHORT);
        // Places the toast at the top centre, offset to twice the button height above the retry
        // button's top: a button at top 800 with height 100 gives y = 600.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, retryButton.getTop() - retryButton.getHeight() * 2);
        toast.show();
    }

    private void onSeekBarUpdate(Object e) {
        // Uses the seek bar's current progress as the frame index for the label.
        showTimeLabel(timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress());
    }

    /**
     * Returns null typed as Unit to satisfy the Kotlin Function1 callback; the toast appears only
     * in verbose builds.
     */
    private Unit onZoomChanged(Integer zoom) {
        if (Features.verbose) {
            Toast.makeText(getActivity(), "Zoom changed to " + zoom.toString(), Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * Retries the recorded tile only if the raw touch point is still inside the tile's on-screen
     * rectangle, then clears the record either way.
     */
    private void onMapTouch(MotionEvent event) {
        if (ProjectionUtils.toScreenRect(mapProjection, interceptingTile.getBounds()).contains(event.getRawX(), event.getRawY())) {
            tileOverlayController.retryTile(interceptingTile);
        }
        interceptingTile = null;
    }

    private void onLoadError(Object e) {
        // A null activity means the fragment is detached, so no scene or view work is done.
        if (getActivity() == null) return;
        switchScene(SCENE_MAIN);
        retryButton.setVisibility(View.VISIBLE);
        // Posting defers the toast until after the button has been made visible, since its
        // position and height set the toast offset.
        retryButton.post(() -> showNetworkError());
    }

    private void onLoadingStarted(Object e) {
        RadarLog.debug(TAG, "onLoadingStarted");
        switchScene(SCENE_MAP_LOADING);
    }

    private void onLoadingFinished(Object e) {
        RadarLog.debug(TAG, "onLoadingFinished");
        switchScene(SCENE_MAIN);
    }

    private void onResetTilesClick(View view) {
        tileOverlayController.resetTiles();
    }

    private void onShowDebugTilesClick(View view) {
        tileOverlayController.toggleDebugTiles();
    }

    private void onZoomInClick(View view) {
        tileOverlayController.zoomIn();
    }

    private void onZoomOutClick(View view) {
        tileOverlayController.zoomOut();
    }

    private void onTestClick(View view) {
        // Turns off the controller's test options from the debug test button.
        tileOverlayController.testOptions.enabled = false;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared here so loops and timeline callbacks that check destroyed work again for the new
        // view.
        destroyed = false;
        api = getIntent().getIntExtra("extra_api", 1);
        resolvedLocationId = getIntent().getStringExtra("extra_resolved_location_id");
        baseUrl = getIntent().getStringExtra("extra_base_url");
        networkId = getIntent().getStringExtra("extra_network_id");
        contentProviderId = getIntent().getStringExtra("extra_content_provider_id");

        // Must run before setupMap builds any tile source from the same values.
        RadarConfig.init(baseUrl, networkId, contentProviderId);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        radarModel = new RadarModel();
        radarModel.setLandscape(landscape);

        // Without the extra the category falls back to the United States id.
        String locationCatStr;
        if (getIntent().hasExtra("extra_loc_cat")) {
            locationCatStr = getIntent().getStringExtra("extra_loc_cat");
        } else {
            locationCatStr = LocationCategory.UNITED_STATES.getId();
        }

        locationCat = LocationCategories.fromId(locationCatStr);
        String data = StringUtil.concat("radarApi=", Integer.toString(api), "locationCat=", locationCatStr, "locationId=", resolvedLocationId);
        Log.info(data);

        retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setText(Localizer.get("Retry"));
        retryButton.setOnClickListener(this::onRetryClick);

        buyButton = (Button) findViewById(R.id.buy_button);
        // The buy button is set up only without the full version; otherwise it keeps its layout
        // visibility.
        if (!Host.geti().getModel().getLicenseManager().isFullVersion()){
            buyButton.setText(Localizer.get("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(this::onBuyClick);
        }

        // The map is created and its fragment placed here, but setupMap runs only later, when the
        // asynchronous load started in onStart fires onMapReady.
        map = Host.geti().mapFactory.createMap(getActivity());
        map.createMapFragment(R.id.map);

        map.getOnMapReady().add(this::onMapReady);

        contentContainer = (ViewGroup) findViewById(R.id.content);
        mapTouchInterceptView = (MapTouchInterceptView) findViewById(R.id.map_toch_intercept_view);

        RadarLog.enabled = true;
        RadarLog.debugEnabled = Features.isDebug;
        RadarLog.debug(TAG, "onCreate: api url: %s", baseUrl);

        // Debug builds show the stats panel and start both one-second stats loops.
        if (Features.isDebug) {
            findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
            memInfoText = (TextView) findViewById(R.id.tv_meminfo);
            showMemStats();

            tileInfoText= (TextView) findViewById(R.id.tv_tile_info);
            showTileStats();
        }

        // Enters the main scene before the lookups below, so views inflated by it can be found.
        switchScene(SCENE_MAIN);

        topPlayButton = (RadarPlayButton) findViewById(R.id.top_button);
        // The top button is the default active button; updateControls may switch to the control
        // bar's button.
        playButton = topPlayButton;

        legendView = findViewById(R.id.control_bar_legend);
        if (landscape) {
            legendView = findViewById(R.id.landscape_mode_bottom_legend); // landscape uses a different legend
            topPlayButton.setVisibility(View.GONE);
        }
        legendView.setVisibility(View.VISIBLE);
        setupLegend(legendView);

        timeControlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);

        bottomSection = findViewById(R.id.bottom_section);

        TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
        SeekBar seekBar = timeLineSeekBar.getSeekBarWithLabel().getSeekBar();

        timeBadge = (TextView) findViewById(R.id.portrait_time_badge);
        if (landscape) {
            timeBadge = (TextView) findViewById(R.id.landscape_time_badge);
        }

        // Lets the model reach the weather cells bar; updateControls attaches it again once frames
        // are known.
        radarModel.weatherCellsBar  = timeControlBar.getTimeLineSeekBar().getWeatherCellsBar();

        // Color panels
        tintBackground(timeBadge, ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect), ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));

        final TimeLineSeekBar touchSeekBar = timeControlBar.getTimeLineSeekBar();
        View interceptView = findViewById(R.id.touch_interceptor);
        // Forwards drags on the area behind the controls to the timeline seek bar. A down event on
        // the play button returns false so the button handles it; any other down starts tracking,
        // moves feed the seek bar, and up or cancel ends tracking.
        interceptView.setOnTouchListener(new View.OnTouchListener() {
            private boolean tracking;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Events other than down are ignored unless a tracked gesture is in progress.
                if (event.getAction() != MotionEvent.ACTION_DOWN && !tracking) return false;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isTouchOutsidePlayButton(event)) return false;
                        tracking = true;
                        touchSeekBar.startTracking();
                        touchSeekBar.handleTouch(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchSeekBar.handleTouch(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tracking = false;
                        touchSeekBar.stopTracking();
                        break;
                }
                // Consuming each handled event keeps the rest of the gesture coming to this
                // listener.
                return true;
            }
        });
        touchInterceptor = interceptView;

        return null;
    }

    /**
     * Supplier target used by the data source when useAssetCapabilities is set.
     */
    private CapabilitiesData getCapabilities() {
        return readCapabilitiesJson();
    }

    public void setupMap(RadarMap map) {
        this.map =map;
        this.map.getUISettings().setZoomControlsEnabled(false);
        this.mapProjection = this.map.getMapProjection();

        // The night style is loaded only when R.bool.isNightMode is set; otherwise the map keeps
        // its default style.
        int styleId = getResources().getBoolean(R.bool.isNightMode) ?
                R.raw.mapstyle_night : 0;
        if (styleId != 0) {
            this.map.loadStyle(styleId);
        }

        // Without an intent setup stops after styling, leaving no controller and mapReady false.
        if (getIntent() == null) {
            return;
        }

        // Camera target comes from the "extra_lat" and "extra_long" extras, falling back to fixed
        // coordinates, and is shown at zoom 6 with a marker.
        LatLng cameraTarget = new LatLng (
                getIntent().getDoubleExtra("extra_lat", 40.705311),
                getIntent().getDoubleExtra("extra_long", -74.2581954)
        );
        this.map.moveCamera(cameraTarget, 6);
        RadarLog.debug(TAG, "onMapReady: locationCat=%s", locationCat);
        mapReady = true;

        MarkerOptions markerOptions =
                new MarkerOptions(R.drawable.ic_map_marker_blue, cameraTarget, .9f);
        this.map.addMarkerFromResource(markerOptions);

        // Builds the tile pipeline in order: data source from baseUrl, repository over it, image
        // loader over the repository, and the controller over the map and loader.
        TileDataSource source = new TileDataSource(baseUrl);
        if (useAssetCapabilities) {
            source.setCapabilitiesSupplier(() -> getCapabilities());
        }

        TileRepository repository = new TileRepository(source);

        TileImageLoader imageLoader = new TileImageLoader(
                repository, this.map.getApplyTransparencyToTiles());
        tileOverlayController = new TileOverlayController(this.map, locationCat,
                api, imageLoader);
        // Primary and secondary overlays get configs built with the flag false and true
        // respectively.
        tileOverlayController.setOverlayConfig(OverlayConfigFactory.create(getActivity(), false));
        tileOverlayController.setSecondaryOverlayConfig(OverlayConfigFactory.create(getActivity(), true));

        tileOverlayController.onFrameIndexChanged.add(value -> onProgressValue(value));
        tileOverlayController.onPlaybackStopped.add(element -> {
            resetPlayButton(element);
        });

        tileOverlayController.onFrameChanged.add(e -> onSeekBarUpdate(e));
        tileOverlayController.setOnZoomChanged(zoom -> onZoomChanged(zoom));
        // Decides whether a map touch belongs to a failed tile: the touch is projected to a
        // LatLng, the tile under it in the visible region is looked up, and the touch is claimed
        // only when that tile is in error state and the raw point lies in its screen rectangle. A
        // claimed touch records the tile for onMapTouch.
        mapTouchInterceptView.touchInterceptor = new Function1<MotionEvent, Boolean>() {
            private Point point = new Point();

            @Override
            public Boolean invoke(MotionEvent event) {
                boolean result = false;
                this.point.set(Math.round(event.getX()), Math.round(event.getY()));
                LatLng location = RadarFragment.this.mapProjection.fromScreenLocation(new ScreenPoint(this.point.x, this.point.y));
                LatLngBounds region = RadarFragment.this.map.getVisibleRegion().getLatLngBounds();
                Tile tile = RadarFragment.this.tileOverlayController.findTile(location, region);
                if (tile != null && tile.getState() == TileState.STATE_ERROR) {
                    RadarLog.info(TAG, "hasInterceptingTile: tile=${params}");
                    if (ProjectionUtils.toScreenRect(RadarFragment.this.mapProjection, tile.getBounds()).contains(event.getRawX(), event.getRawY())) {
                        result = true;
                        RadarFragment.this.interceptingTile = tile;
                        RadarLog.info(TAG, "intercepting tile touch");
                    }
                }

                return result;
            }
        };
        mapTouchInterceptView.onInterceptedTouch.add(event -> onMapTouch(event));
        tileOverlayController.onLoadError.add(e -> onLoadError(e));
        tileOverlayController.onLoadStart.add(e -> onLoadingStarted(e));
        tileOverlayController.onLoadFinish.add(e -> onLoadingFinished(e));
        // The listener is a field so onDestroyView can remove this same instance.
        tileOverlayController.onReady.add(controllerListener);
        // Starts the first frame load; its events drive scene changes and, on ready, the controls.
        tileOverlayController.reload();
        // The model keeps the same controller so it can work with frames directly.
        radarModel.tileOverlayController = tileOverlayController;

        // Debug buttons map straight to controller actions.
        findViewById(R.id.reset_tiles).setOnClickListener(this::onResetTilesClick);
        findViewById(R.id.show_debug_tiles).setOnClickListener(this::onShowDebugTilesClick);
        findViewById(R.id.zoom_in).setOnClickListener(this::onZoomInClick);
        findViewById(R.id.zoom_out).setOnClickListener(this::onZoomOutClick);
        findViewById(R.id.test1).setOnClickListener(this::onTestClick);
    }

    /**
     * Runs when the controller is ready. With one frame or fewer it shows nothing; otherwise it
     * builds the radar Location with the resolved id, fills the controls and slides them in. If
     * the model is not yet ready, it waits for the model's ready event, which then removes all its
     * listeners and switches to the main scene, so the switch happens once.
     */
    private EventListener controllerListener = new EventListener() {
        private void switchToMainScene(Boolean ready) {
            radarModel.getReady().removeAll();
            switchScene(SCENE_MAIN);
        }

        @Override
        public void onEvent(Object e) {
            // The assertion reports a missing controller, and the check below logs it with whether
            // this is the main thread instead of going on.
            Utils.assertNotNull(tileOverlayController, "myTileOverlayController is null already");
            if (tileOverlayController == null) {
                String message = String.format("%s, isMain=%b", "myTileOverlayController is null already", AppHost.getInstance().mainThread.isValidThread());
                Log.error(new IllegalStateException(message));
                return;
            }

            if (tileOverlayController.getFrames().size() <= 1) {
                return;
            }

            LocationManager locationManager = Host.geti().getModel().getLocationManager();
            Location location = new Location(locationManager, "radar");
            location.setId(resolvedLocationId);
            radarModel.location = location;
            updateControls();

            showBottomSection();
            if (!radarModel.getReady().getValue()) {
                radarModel.getReady().add(ready -> switchToMainScene(ready));
            } else {
                switchScene(SCENE_MAIN);
            }
        }
    };

    /**
     * Moving the seek bar here fires its change listener with fromUser false, so only the label
     * logic in onTimelineProgressChanged runs.
     */
    public void setTimelineProgress(int index) {
        if (destroyed) return;

        if (timeControlBar != null) timeControlBar.getTimeLineSeekBar().setProgress(index);
    }

    /**
     * A user drag selects the frame at that index and puts the play button in action state 0,
     * stopping the visible play state. The time label shows for user drags, and for programmatic
     * moves only once every frame is loaded.
     */
    public void onTimelineProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (destroyed) return;

        if (fromUser){
            RadarFrame frame = tileOverlayController.getFrames().get(progress);
            tileOverlayController.selectFrame(frame);
            playButton.setActionState(0);
        }

        if (tileOverlayController == null) return;
        boolean fullyLoaded = tileOverlayController.isFullyLoaded();

        if (fullyLoaded || fromUser) {
            showTimeLabel(progress);
        }
    }

    /**
     * Tells the controller scrubbing has begun, for the length of the drag.
     */
    public void onTimelineTouchStart(SeekBar seekBar) {
        RadarLog.debug(TAG, "onStartTackingTouch");
        tileOverlayController.startScrubbing();
    }

    /**
     * Hides the badge and ends scrubbing when the drag ends.
     */
    public void onTimelineTouchStop(SeekBar seekBar) {
        RadarLog.debug(TAG, "onStopTrackingTouch");
		hideTimeBadge();
        tileOverlayController.stopScrubbing();
    }

    /**
     * Checked by the stats loops and timeline callbacks, which can still run after the view is
     * gone.
     */
    private boolean destroyed;

    @Override
    public void onDestroyView() {
        RadarLog.debug(TAG, "onDestroyView");
        // Set first so callbacks that run during teardown return early.
        destroyed = true;

        ErrorReporter.setBoolean("myIsDestroyed", true);
        if (tileOverlayController != null) {
            // The listener is removed before dispose, and the field is then nulled so later
            // callbacks see no controller.
            tileOverlayController.onReady.remove(controllerListener);
            tileOverlayController.dispose();
            tileOverlayController = null;
        }

        mapTouchInterceptView.onInterceptedTouch.removeAll();
        mapTouchInterceptView.touchInterceptor = null;

        if (map != null) {
            map.dispose();
        }

        this.map = null;
        // Clearing mapReady makes the next onStart load the map again.
        mapReady = false;

        if (radarModel != null) {
            radarModel.dispose();
            radarModel = null;
        }

        // Base teardown runs last, after all radar resources are released.
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadMapAsync runs only when the map is not yet set up and the map service is present;
        // map.onStart is forwarded in every case.
        boolean mapServiceOk = checkMapService();
        if (!mapReady && mapServiceOk) {
            map.loadMapAsync();
        }

        map.onStart();
    }

    @Override
    public void onStop() {
        // Stops playback and puts the play button back to state 0 before the map is stopped and
        // the base class runs.
        if (tileOverlayController != null) tileOverlayController.stop();
        if (timeControlBar != null) playButton.setActionState(0);

        map.onStop();
        super.onStop();
    }

    /**
     * Scene ids stay distinct from each other and from the initial currentState of -1.
     */
    private static final int SCENE_DEMO = 4;
    private static final int SCENE_MAIN = 1;
    private static final int SCENE_MAP_LOADING = 3;

    /**
     * Maps a scene id to its layout; an unknown id yields 0.
     */
    private int sceneLayoutFor(int state) {
        int layoutResourceId = 0;
        switch (state) {
            case SCENE_MAIN:
                layoutResourceId = R.layout.scene_map_main;
                break;
            case SCENE_DEMO:
                layoutResourceId = R.layout.scene_demo;
                break;
            case SCENE_MAP_LOADING:
                layoutResourceId = R.layout.scene_map_loading;
                break;
        }

        return layoutResourceId;
    }

    private void enterMainState() {
    }
}
