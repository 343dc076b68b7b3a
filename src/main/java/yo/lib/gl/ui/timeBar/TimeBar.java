/*
 * Maps the visible local span [myStart, myEnd] linearly onto the bar's width inside sideMargin,
 * and places every child through getXForTime and rtl. doLayout recomputes that span from the
 * moment each time, so moment changes, minute ticks and weather updates only invalidate and let
 * layout redo the span, layers, live mark and cursor. Listeners and the timer are attached in
 * doStageAdded and detached in doStageRemoved. Drags turn x back into a time, clamp it to the
 * moment's day and write it to the moment.
 */
package yo.lib.gl.ui.timeBar;

import app.render.TouchEvent;
import app.render.UnitQuad;
import rs.lib.gl.shape.ColorRect;
import rs.lib.gl.ui.UiComponent;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.Timer;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.weather.LocationWeather;

/**
 * The time bar of a moment model's moment at a location: the hours of the moment's day along its
 * width, with the hour labels (TimeLayer), the forecast temperatures at their times
 * (TemperatureLayer, once the forecast is known), the live mark at now while the moment is live,
 * and the cursor at the moment's time. Dragging on the bar moves the cursor and sets the moment's
 * time within its day, live again near now. A day other than today spans its 24 hours; today
 * spans from its start to midnight, or to getMinimalHoursToFillScreen() hours past now in its last
 * hours, when tomorrow shows too. Times here are local; sideMargin is kept clear on either side
 * for the cursor.
 */
public class TimeBar extends UiComponent {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Set to 10 × s in doInit; the time mapping and the live snap distance both use it.
     */
    public float sideMargin = 0;

    private final MomentModel myMomentModel;
    private final Location myLocation;
    private final TimeLayer myTimeLayer;
    private final TemperatureLayer myTemperatureLayer;
    private final LiveMark myLiveMark;
    private final TimeBarCursor myCursor;
    private final UnitQuad myCursorBody = new UnitQuad();
    private final UnitQuad myCursorDot = new UnitQuad();
    /**
     * Ticks every 60,000 ms so the live mark and today's span follow the clock.
     */
    private final Timer myMinuteTimer = new Timer(60 * 1000);
    /**
     * One Point is reused for every touch conversion.
     */
    private final Point myPoint = new Point();
    /**
     * Before the first layout the span is 0 to DAY; after it myEnd is at least myStart + DAY, so
     * myEnd - myStart is never zero.
     */
    private long myStart = 0;
    private long myEnd = DAY;
    /**
     * Set on a down event and cleared on an up event; moves count only while it is set.
     */
    private boolean myIsDragging = false;

    private final EventListener<Event> onMomentChange = e -> invalidateAll();
    private final EventListener<Event> onMinuteTick = e -> invalidateAll();
    private final EventListener<Event> onLocationChange = e -> updateWeather();
    private final EventListener<Event> onTouch = e -> handleTouch((TouchEvent) e);

    public TimeBar(MomentModel momentModel, Location location) {
        myMomentModel = momentModel;
        myLocation = location;
        name = "timeBar";
        setInteractive(true);
        myTimeLayer = new TimeLayer(this);
        myTimeLayer.setStripe(new ColorRect());
        addChild(myTimeLayer);
        // Created here but added as a child only once weather is known (see updateWeather).
        myTemperatureLayer = new TemperatureLayer(this);
        myLiveMark = new LiveMark(this);
        addChild(myLiveMark);
        myCursor = new TimeBarCursor(this);
        myCursor.setBody(myCursorBody);
        Container dot = new Container();
        dot.addChild(myCursorDot);
        myCursor.setDot(dot);
        addChild(myCursor);
        myMinuteTimer.getOnTick().add(onMinuteTick);
        onMotion.add(onTouch);
    }

    public Moment getMoment() {
        return myMomentModel.moment;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public Location getLocation() {
        return myLocation;
    }

    public TimeLayer getTimeLayer() {
        return myTimeLayer;
    }

    public float getMinimalHoursToFillScreen() {
        return 6;
    }

    public boolean isTomorrowVisible() {
        // True only today, once now + 6 h passes midnight, i.e. after 18:00 local; at 20:00 the
        // span ends at 26:00.
        return getMoment().isToday() && myEnd > myStart + DAY;
    }

    public boolean isFocusPartOfMe() {
        return isFocused() || myCursor.isFocused();
    }

    public void afterCursorFocused(boolean isFocused) {
        myTimeLayer.invalidateAll();
    }

    public float getXForTime(long time) {
        // Worked example: width 300, sideMargin 10 and a 24 h span put 12:00 at 10 + 12/24 × 280 =
        // 150.
        return sideMargin + (time - myStart) * (getWidth() - 2 * sideMargin) / (myEnd - myStart);
    }

    public long getTimeForX(float x) {
        // The inverse of getXForTime; the cast truncates toward zero.
        return myStart + (long) ((x - sideMargin) * (myEnd - myStart) / (getWidth() - 2 * sideMargin));
    }

    /** The x mirrored in right-to-left locales. */
    public float rtl(float x) {
        // Mirroring is its own inverse, e.g. with width 300, x 10 becomes 290 and 290 becomes 10.
        return supportsRtl && Localizer.isRtl ? getWidth() - x : x;
    }

    @Override
    protected void doInit() {
        float s = getStage().getSkin().getScale();
        FontStyle font = new FontStyle("sans-serif", 12 * s);
        myTimeLayer.fontStyle = font;
        myTemperatureLayer.fontStyle = font;
        sideMargin = 10 * s;
        myCursorBody.setSize(20 * s, 20 * s);
        myCursorDot.setSize(20 * s, 20 * s);
        setHeight(56 * s);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // updateWeather runs on each staging, so the layers match the current weather.
        getMoment().changeEvent.add(onMomentChange);
        myLocation.changeEvent.add(onLocationChange);
        myMinuteTimer.start();
        updateWeather();
    }

    @Override
    protected void doStageRemoved() {
        // Removes exactly what doStageAdded attached.
        getMoment().changeEvent.remove(onMomentChange);
        myLocation.changeEvent.remove(onLocationChange);
        myMinuteTimer.stop();
        super.doStageRemoved();
    }

    @Override
    protected void doDispose() {
        myMinuteTimer.dispose();
    }

    @Override
    protected void doLayout() {
        if (getStage() == null) return;
        float s = getStage().getSkin().getScale();
        Moment moment = getMoment();
        long now = TimeUtils.getLocalNow(moment.getTimeZone());
        myStart = moment.getDayStart();
        myEnd = myStart + DAY;
        // Today's span stretches past midnight when now + 6 h is later; at 20:00 it ends at 26:00.
        if (moment.isToday()) myEnd = Math.max(myEnd, now + (long) (getMinimalHoursToFillScreen() * HOUR));
        float w = getWidth();
        myTimeLayer.setSize(w, 18 * s);
        myTimeLayer.invalidateAll();
        myTemperatureLayer.setSize(w, 18 * s);
        myTemperatureLayer.setY(38 * s);
        myTemperatureLayer.invalidateAll();
        myLiveMark.setVisible(moment.isLive());
        // Centres the mark on now's x.
        myLiveMark.setX(rtl(getXForTime(now)) - myLiveMark.getWidth() / 2);
        myLiveMark.setY(18 * s);
        myCursor.setLive(moment.isLive());
        myCursor.setX(rtl(getXForTime(moment.getLocalTimeMs())));
        myCursor.setY(28 * s);
    }

    /** The temperatures show once the location's forecast is known; the moment model's day reads it. */
    private void updateWeather() {
        LocationWeather weather = myLocation.getWeather();
        // The day model gets the forecast even when it is null.
        myMomentModel.day.setForecast(weather == null ? null : weather.forecast);
        if (weather == null && myTemperatureLayer.parent != null) removeChild(myTemperatureLayer);
        // The parent checks stop a double add or remove; index 1 puts the layer just above the
        // time layer and below the live mark and cursor.
        if (weather != null && myTemperatureLayer.parent == null) addChildAt(myTemperatureLayer, 1);
        invalidateAll();
    }

    private void handleTouch(TouchEvent e) {
        if (e.isDownAction()) myIsDragging = true;
        if (!myIsDragging) return;
        // Consumed only while dragging, so other touches pass on.
        e.consumed = true;
        myPoint.setX(e.getX());
        myPoint.setY(e.getY());
        globalToLocal(myPoint, myPoint);
        // rtl converts the touch x back to the unmirrored axis that getTimeForX uses.
        moveCursor(rtl(myPoint.getX()));
        // The up event still moves the cursor before dragging ends.
        if (e.isUpAction()) myIsDragging = false;
    }

    private void moveCursor(float x) {
        Moment moment = getMoment();
        long dayStart = moment.getDayStart();
        // Clamps to the moment's day, from its start to one second before midnight; dragging into
        // tomorrow's part of today's bar stops at 23:59:59.
        long time = Math.max(dayStart, Math.min(dayStart + DAY - 1000, getTimeForX(x)));
        long now = TimeUtils.getLocalNow(moment.getTimeZone());
        // A drop within sideMargin pixels of now's x, with now inside the span, snaps back to
        // live.
        if (now >= myStart && now <= myEnd && Math.abs(getXForTime(now) - x) <= sideMargin) {
            moment.setLive();
        } else {
            // setTimeMs gets the local time minus the zone's offset, the reverse of the local
            // times used here.
            moment.setTimeMs(time - TimeUtils.getOffsetMillis(moment.getTimeZone()));
        }
        moment.commit();
    }
}
