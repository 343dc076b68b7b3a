/*
 * Draws one forecast day and rebuilds its content lazily: invalidateContent marks the text and
 * icon stale, and the next doLayout rebuilds them from the panel location's forecast before
 * placing them. Colours follow two flags, selected and pressed, and are recomputed when either
 * changes and on every layout. Touch events from onMotion drive the pressed flag. A release while
 * still pressed and over the tile copies this tile's local day into the panel's moment, commits it
 * and then tells the panel. Layout uses the labels that doInit creates.
 */
package yo.lib.gl.ui.forecastPanel;

import app.core.render.WeatherIcon;
import app.core.render.font.TextLabel;
import app.render.TouchEvent;
import app.render.UnitQuad;
import rs.lib.gl.ui.UiComponent;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.ui.skin.Skin;
import rs.lib.mp.unit.UnitSystem;
import weather.model.WeatherInterval;
import weather.model.WeatherSnapshot;
import yo.lib.mp.model.location.weather.LocationWeather;

/**
 * A day of the forecast panel: its name ("Today", else the weekday and date), the icon of its
 * weather at noon (or its first forecast hours) and its highest forecast temperature, on the
 * panel's dark band. A limited day shows no forecast. A tap selects its day on the panel's moment;
 * the selected day is drawn on a light background, a pressed one on a lighter band.
 */
public class DayTile extends UiComponent {
    /**
     * Indexed by getDayOfWeek minus one, so a day-of-week of 1 maps to "Sun" and 7 to "Sat"; each
     * entry is a Localizer key, not shown text.
     */
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * isToday and limitedDay are read only when the content is rebuilt, so set them before calling
     * invalidateContent.
     */
    public boolean isToday = false;
    public boolean firstTile = false;
    public boolean lastTile = false;
    public boolean limitedDay = false;
    public float paddingLeft = 0;
    public float paddingRight = 0;

    private final ForecastPanel myPanel;
    /**
     * This tile's own day, set through getMoment; a tap copies its local day into the panel's
     * moment.
     */
    private final Moment myMoment = new Moment();
    private final UnitQuad myBackground = new UnitQuad();
    private final WeatherIcon myIcon;
    private TextLabel myDayLabel;
    private TextLabel myTemperatureLabel;
    private boolean myIsPressed = false;
    private boolean myIsSelected = false;
    /**
     * Starts true so that the first layout fills in the labels and icon.
     */
    private boolean myIsContentInvalid = true;

    private final EventListener<Event> onTouch = e -> handleTouch((TouchEvent) e);

    public DayTile(ForecastPanel panel) {
        myPanel = panel;
        name = "dayTile";
        setInteractive(true);
        addChild(myBackground);
        myIcon = new WeatherIcon(res.gl.icons.IconResources.getInstance().library.create("weather_icon"));
        addChild(myIcon);
        onMotion.add(onTouch);
    }

    public Moment getMoment() {
        return myMoment;
    }

    public boolean isPressed() {
        return myIsPressed;
    }

    public void setSelected(boolean value) {
        myIsSelected = value;
        updateColors();
    }

    /**
     * The flag makes the layout that invalidate schedules rebuild the text; setSelected, by
     * contrast, recolours at once.
     */
    public void invalidateContent() {
        myIsContentInvalid = true;
        invalidate();
    }

    @Override
    public void setFocused(boolean value) {
        super.setFocused(value);
        myPanel.afterTileFocused(value);
    }

    @Override
    public void dragged() {
        // Clearing the press here means the later release fails the isTap check, so a drag never
        // selects a day.
        setPressed(false);
    }

    @Override
    protected void doInit() {
        // Text size scales with the skin, e.g. a scale of 2 gives 24.
        FontStyle font = new FontStyle("sans-serif", 12 * getStage().getSkin().getScale());
        myDayLabel = new TextLabel(font);
        myDayLabel.name = "day";
        addChild(myDayLabel);
        myTemperatureLabel = new TextLabel(font);
        myTemperatureLabel.name = "temperature";
        addChild(myTemperatureLabel);
    }

    @Override
    protected void doLayout() {
        if (getStage() == null) return;
        float s = getStage().getSkin().getScale();
        float w = getWidth();
        // Content is rebuilt before positioning because centring the day label uses its width,
        // which depends on its text.
        if (myIsContentInvalid) {
            myIsContentInvalid = false;
            updateContent();
        }
        updateColors();
        myBackground.setSize(w, getHeight());
        // Centred and floored to whole pixels, e.g. width 80 and label 30 give x 25.
        myDayLabel.setX((float) Math.floor((w - myDayLabel.getWidth()) / 2));
        myDayLabel.setY(2 * s);
        float iconSize = 18 * s;
        // The icon is scaled from a 24-unit size to 18 × s.
        myIcon.setScaleX(iconSize / 24);
        myIcon.setScaleY(iconSize / 24);
        // The icon ends 2 × s left of centre and the temperature starts 2 × s right of it; with s
        // 1 and width 80 the icon spans 20 to 38 and the temperature starts at 42.
        myIcon.setX((float) Math.floor(w / 2 - iconSize - 2 * s));
        myIcon.setY(22 * s);
        myTemperatureLabel.setX((float) Math.floor(w / 2 + 2 * s));
        myTemperatureLabel.setY(22 * s);
    }

    private void updateContent() {
        long day = myMoment.getDayStart();
        myDayLabel.setText(isToday ? Localizer.get("Today") : Localizer.get(WEEKDAYS[TimeUtils.getDayOfWeek(day) - 1]) + " " + TimeUtils.getDayOfMonth(day));
        WeatherSnapshot shown = null;
        float max = Float.NaN;
        LocationWeather weather = myPanel.getLocation().getWeather();
        if (weather != null && !limitedDay) {
            // Shifts the local day start by the zone's offset so it can be compared with the
            // interval bounds; the day then covers [from, from + DAY).
            long from = day - TimeUtils.getOffsetMillis(myMoment.getTimeZone());
            long noon = from + DAY / 2;
            for (WeatherInterval interval : weather.forecast.getIntervals()) {
                // Skips intervals that do not overlap the day; an interval ending exactly at from
                // or starting exactly at from + DAY is left out.
                if (interval.getEnd() <= from || interval.getStart() >= from + DAY) continue;
                float t = interval.getWeather().temperature.get();
                // NaN temperatures are ignored; if every one is NaN, max stays NaN and the label
                // is left empty.
                if (!Float.isNaN(t) && (Float.isNaN(max) || t > max)) max = t;
                // The first overlapping interval is the fallback, and an interval containing noon
                // replaces it; with 06–12 and 12–18 the second one wins, since its start equals
                // noon.
                if (shown == null || interval.getStart() <= noon && noon < interval.getEnd()) shown = interval.getWeather();
            }
        }
        // shown is still null with no weather, on a limited day or with no overlapping interval.
        myIcon.selectWeather(shown);
        myTemperatureLabel.setText(Float.isNaN(max) ? "" : UnitSystem.formatValue("temperature", max, false) + "°");
    }

    private void updateColors() {
        if (getStage() == null) return;
        Skin skin = getStage().getSkin();
        int color = skin.getColor("darkBackgroundColor");
        float alpha = skin.getFloat("darkBackgroundAlpha");
        // Selected wins over pressed; both use the selected colour, but a pressed tile uses the
        // pressed alpha.
        if (myIsSelected) {
            color = ForecastPanel.BUTTON_SELECTED_BACKGROUND;
            alpha = ForecastPanel.BUTTON_SELECTED_BACKGROUND_ALPHA;
        } else if (myIsPressed) {
            color = ForecastPanel.BUTTON_SELECTED_BACKGROUND;
            alpha = ForecastPanel.BUTTON_PRESSED_BACKGROUND_ALPHA;
        }
        myBackground.setColor(color);
        myBackground.setAlpha(alpha);
        int textColor = myIsSelected ? 0x000000 : 0xffffff;
        // The labels exist only after doInit, and both are created together, so checking one
        // covers both.
        if (myDayLabel != null) {
            myDayLabel.setColor(textColor);
            myTemperatureLabel.setColor(textColor);
        }
    }

    private void setPressed(boolean value) {
        // An unchanged value skips the recolour.
        if (myIsPressed == value) return;
        myIsPressed = value;
        updateColors();
    }

    private void handleTouch(TouchEvent e) {
        if (e.isDownAction()) {
            setPressed(true);
        } else if (e.isUpAction()) {
            // A tap needs the press to be still held (not cancelled by dragged) and the release to
            // land on the tile.
            boolean isTap = myIsPressed && isHit();
            setPressed(false);
            if (isTap) {
                Moment moment = myPanel.getMoment();
                moment.setLocalDay(myMoment.getLocalTimeMs());
                // The moment is committed before the panel hears of the tap.
                moment.commit();
                myPanel.onTileTap(this);
            }
        }
    }
}
