/*
 * Places temperature labels along the time bar for the shown day and, in live mode, for the
 * visible part of tomorrow. doLayout picks each day's window of local times and calls layoutDay.
 * layoutDay seeds labels at the forecast range's start and end, then fills the gaps between them
 * with evenly spaced labels whose values are interpolated from forecast intervals, and hands the
 * list to layoutItems. layoutItems reuses TextLabel children named txt_0, txt_1 and so on, so the
 * counter reset in doLayout must come before both layoutDay calls. Location, unit and locale
 * events, registered only while on stage, all lead to a full relayout.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import weather.model.data.number.TemperatureNumber;

import app.core.render.font.TextLabel;

import rs.lib.mp.locale.Localizer;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import weather.model.WeatherInterval;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.weather.ForecastTable;
import yo.lib.mp.model.location.weather.TemperatureRange;

public class TemperatureLayer extends rs.lib.gl.ui.UiComponent {
    private TimeBar myHost;

    /**
     * Style for new labels; it must be set before the first layout, since requestTxt builds labels
     * from it.
     */
    public FontStyle fontStyle;
    private EventListener onLocationChange = (EventListener<Event>) (e)-> {
        handleLocationChange(e);
    };
    private EventListener onUnitSystemChange = (EventListener<Event>) (e)-> {
        handleUnitSystemChange(e);
    };
    private EventListener onLocaleChange = (EventListener<Event>) (e) -> {
        handleLocaleChange(e);
    };

    private int myColor = 0xffffff;

    /**
     * Next label index; reset to zero in each doLayout so labels are reused by name rather than
     * added again.
     */
    private int myTxtCount = 0;
    private TemperatureNumber myTempYoNumber = new TemperatureNumber();
    /**
     * 1 for left-to-right, -1 in RTL; set in doLayout and used to shift each label by half its
     * width.
     */
    private int myDirectionSign = 1;

    public TemperatureLayer(TimeBar timeBar) {
        myHost = timeBar;
        name = "temperatureLayer";
    }

    private void handleLocationChange(Event e)
    {
        // Relayout only when the location changed, got a new forecast or was reset; other deltas
        // leave the labels as they are.
        LocationDelta delta = (LocationDelta)((DeltaEvent)e).delta;
        if (delta.isChanged || delta.forecast != null || delta.isReset) {
            invalidateAll();
        }
    }

    private void handleUnitSystemChange(Event e)
    {
        // The relayout is posted to the component's thread controller instead of running inside
        // the event callback.
        getThreadController().post(
                ()-> invalidateForUnitChange()
        );

    }

    private void handleLocaleChange(Event e)
    {
        getThreadController().post(
                ()-> invalidateForLocaleChange()
        );
    }

    /**
     * Returns the forecast temperature range between two GMT times, shifted into the location's
     * time zone, or null when the window is empty or inverted or no range is found.
     */
    private TemperatureRange findForecastTemperatureRange(long fromTime, long toTime)
    {
        MomentModel momentModel = myHost.getMomentModel();
        float timeZone = myHost.getMoment().getTimeZone();
        TemperatureRange range = null;
         if (fromTime < toTime) {
            momentModel.day.apply();
            range = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(fromTime, toTime);
            if (range != null) {
                range.applyTimeZone(timeZone);
            }
        }
        return range;
    }

    private kotlin.Unit invalidateForUnitChange()
    {
        invalidateAll();
        return null;
    }

    private void hideAllTextFields()
    {
        int n = getChildren().size();
        for (int i = 0; i < n; i++) {
            TextLabel txt = (TextLabel)getChildAt(i);
            txt.setVisible(false);
        }
    }

    private kotlin.Unit invalidateForLocaleChange()
    {
        invalidateAll();
        return null;
    }

    private void layoutDay(long fromTime, long toTime)
    {
        float s = getStage().getSkin().getScale();
        boolean rtl = myHost.supportsRtl && Localizer.isRtl;
        Moment moment = myHost.getMoment();
        float timeZone = moment.getTimeZone();
        /** current day start time */
        long dayStart;
        {
            long offset = TimeUtils.getOffsetMillis(timeZone);
            dayStart = moment.getDayStart();
        }

        // Minimum spacing between label centres: 57.5 skin units on phones, 90 elsewhere.
        float tempMetricInterval = 57.5f * s;
        if (!(app.core.AppConfig.isPhone)) tempMetricInterval = 90f * s;
        float cursorRadius = myHost.sideMargin;
        // Time zone hours in milliseconds, used to turn local times into GMT; zone 3 gives
        // 10800000, so local 12:00 becomes 09:00 GMT.
        long timeOffset = (long)(timeZone * 3600000f);
        TemperatureRange range = findForecastTemperatureRange(fromTime - timeOffset, toTime - timeOffset);
        ArrayList<TemperatureItem> items = rtl ? new ArrayList<TemperatureItem>() : new ArrayList<TemperatureItem>();
        if (range != null) {
            long t1 = range.start.time;
            long t2 = range.end.time;

            // The range start is always labelled; the end gets a label only if its temperature
            // differs and it lies more than tempMetricInterval away on screen.
            TemperatureItem first = new TemperatureItem(range.start.temperature, myHost.getXForTime(t1));
            TemperatureItem second = null;
            if (range.end.temperature != range.start.temperature) {
                float x = myHost.getXForTime(t2);
                if (Math.abs(x - first.x) > tempMetricInterval) {
                    second = new TemperatureItem(range.end.temperature, x);
                    // Swap so the two labels stay in time order, which the gap-filling loop relies
                    // on as it walks items from left to right.
                    if (t2 < t1) {
                        TemperatureItem swap = first;
                        first = second;
                        second = swap;
                    }
                }
            }
            items.add(first);
            if (second != null) {
                items.add(second);
            }
        }
        TemperatureItem temperatureItem;
        float temperature = 25;
        float leftX = 0;
        // rightX starts at the window's left edge, so the first gap begins at fromTime.
        float rightX = myHost.getXForTime(fromTime);
        float leftEdge;
        TemperatureNumber number = myTempYoNumber;
        ForecastTable forecast = myHost.getLocation().getWeather().forecast;
        int rangeItemCount = items.size();

        // j is the index in items of the next range label; it steps past every inserted fill label
        // and range label, so insertions keep the list in x order.
        int j = 0;
        // One pass per gap between labels: passes 0..rangeItemCount-1 end at a forecast-range
        // label, and the final pass ends at toTime, so the loop runs rangeItemCount + 1 times.
        for (int i = 0; i <= rangeItemCount; i++) {
            if (rightX > leftX) leftX = rightX;
            if (i == rangeItemCount) {
                leftEdge = myHost.getXForTime(toTime);
            } else {
                temperatureItem = items.get(j);
                leftEdge = temperatureItem.x;
                // Each range label reserves half the spacing on each side; the next gap starts at
                // rightX, just after it.
                float halfSpacer = tempMetricInterval / 2;
                rightX = leftEdge + halfSpacer;
                leftEdge -= halfSpacer;
            }
            // If the padded label starts before the free area, this gap has no room for fill
            // labels, so step past the label.
            if (leftEdge < leftX) {
                j++;
                continue;
            }
            float gap = leftEdge - leftX;
            // As many labels as whole spacings fit, spread evenly: a 200 unit gap with 57.5
            // spacing gives n = 3, centred at leftX + 33.3, 100 and 166.7.
            int k, n = (int) Math.floor(gap / tempMetricInterval);
            for (k = 0; k < n; k++) {
                float centerX = leftX + (k + 0.5f) / n * gap;
                long timeUtc = myHost.getTimeForX(centerX);
                if (timeUtc > toTime) timeUtc = toTime;
                long intervalTimeGmt = timeUtc - timeOffset;
                // Forecast lookup is in GMT; a time with no covering interval gets no label.
                int idx = forecast.indexOf(intervalTimeGmt);
                if (idx != -1) {
                    WeatherInterval intervalData = forecast.getIntervals().get(idx);
                    if (intervalData != null) {
                        number.set(intervalData.getWeather().temperature);
                        WeatherInterval nextIntervalData = intervalData.next;
                        if (nextIntervalData != null) {
                            // phase is how far the time lies through its interval; 90 minutes into
                            // a 3 hour interval gives 0.5, blending halfway toward the next
                            // interval's temperature.
                            float phase = (intervalTimeGmt - intervalData.getStart()) / (float) (intervalData.getEnd() - intervalData.getStart());
                            number.blend(nextIntervalData.getWeather().temperature, phase);
                            temperature = number.get();
                        } else {
                            // The last interval has no successor, so its own temperature is used
                            // unblended.
                            temperature = intervalData.getWeather().temperature.get();
                        }
                    }
                    TemperatureItem item = new TemperatureItem(temperature, centerX);
                    // Inserted before the range label at j, which keeps items sorted by x.
                    items.add(j, item);
                    j++;
                }
            }
            // Step over the range label that closed this gap; on the final pass j is past the list
            // end and no longer used.
            j++;
        }
        layoutItems(items);
    }

    @Override
    protected void doStageAdded()
    {
        super.doStageAdded();
        long ms = System.currentTimeMillis();
        // Each listener added here is removed in doStageRemoved; keep the two paired so no handler
        // stays registered on the location or on the global unit and locale events.
        myHost.getLocation().changeEvent.add(onLocationChange);
        rs.lib.mp.unit.UnitSystem.changeEvent.add(onUnitSystemChange);
        Localizer.localeChangeEvent.add(onLocaleChange);

        if (app.core.Log.debugEnabled) app.core.Log.debug("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - ms));
    }

    @Override
    protected void doStageRemoved()
    {
        myHost.getLocation().changeEvent.remove(onLocationChange);
        rs.lib.mp.unit.UnitSystem.changeEvent.remove(onUnitSystemChange);
        Localizer.localeChangeEvent.remove(onLocaleChange);
        super.doStageRemoved();
    }

    /**
     * Labels take names from myTxtCount, so the two layoutDay calls for today and tomorrow get
     * distinct labels.
     */
    private void layoutItems(ArrayList<TemperatureItem> items)
    {
        boolean rtl = myHost.supportsRtl && Localizer.isRtl;
        int n = items.size();
        for (int i = 0; i < n; i++) {
            TemperatureItem item = items.get(i);
            String txtName = "txt_" + myTxtCount;
            myTxtCount++;
            TextLabel txt = requestTxt(txtName);
            float temp = item.temperature;

         // A NaN temperature hides its label but still uses up a label name.
         if (Float.isNaN(temp)) {
                if (txt != null) txt.setVisible(false);
                continue;
            }

            String s = "";
            {
                String value = rs.lib.mp.unit.UnitSystem.formatValue("temperature", temp, false);
                // The degree sign is added only for non-metric unit systems.
                if (rs.lib.mp.unit.UnitSystem.getCurrent().isMetric())
                {
                    s = value;
                }
                else
                {
                    s = value + '°';
                }
            }
            txt.setText(s);
            txt.setVisible(true);
            txt.setColor(myColor);
            float x = item.x;

            if (rtl)
            {
                // Shift by half the label width, in the direction of myDirectionSign, to centre
                // the text on item.x, then pass the result through myHost.rtl.
                x -= myDirectionSign * txt.getWidth() / 2;
                txt.setX(myHost.rtl(x));
            }
            else
            {
                x -= myDirectionSign * txt.getWidth() / 2;
                txt.setX(myHost.rtl(x));
            }
        }
    }

    private TextLabel requestTomorrowTxt()
    {
        String name = "txt_tomorrow";
        TextLabel out = (TextLabel)getChildByName(name);
        if (out == null) {
            TextLabel textField = new TextLabel(myHost.getTimeLayer().fontStyle);
            textField.name = name;
            addChild(textField);
            out = textField;
        }
        out.setAlpha(0.9f);
        out.setVisible(true);
        return out;
    }

    /**
     * Returns the child label with this name, creating it from fontStyle on first use; this class
     * only hides labels and never removes them.
     */
    private TextLabel requestTxt(String name)
    {
        TextLabel out = (TextLabel)getChildByName(name);
        if (out == null) {
            TextLabel textField = new TextLabel(fontStyle);
            textField.name = name;
            addChild(textField);
            out = textField;
        }
        return out;
    }

    @Override
    protected void doLayout() {
        // Every label is hidden first; layoutItems shows only those used in this pass, so
        // leftovers from an earlier layout stay hidden.
        myDirectionSign = Localizer.isRtl ? -1 : 1;
        hideAllTextFields();
        myTxtCount = 0;
        float s = getStage().getSkin().getScale();

        Moment moment = myHost.getMoment();
        boolean isLive = moment.isLive();
        long dayStart = moment.getDayStart();
        long start;
        if (isLive)
        {
            long offset = TimeUtils.getOffsetMillis(moment.getTimeZone());
            // In live mode the labels start one hour past now rather than at the start of the day.
            start = TimeUtils.now() + offset + 3600000L;
        }
        else start = dayStart;
        // nextDay is the local midnight after the shown day; today's window ends one second before
        // it.
        long nextDay = dayStart + 86400000L;
        long todayEnd = nextDay - 1000;
        {
            layoutDay(start, todayEnd);
        }
        float cursorRadius = myHost.sideMargin;
        // Tomorrow's labels run from just past the next-day edge (nextDayX minus cursorRadius,
        // plus 4 skin units) to the bar width minus cursorRadius.
        if (myHost.isTomorrowVisible() && isLive) {
            float nextDayX = myHost.getXForTime(nextDay);
            float x = nextDayX - cursorRadius;
            x += 4 * s;
            long from = myHost.getTimeForX(x);
            float to = getWidth();
            long tomorrowLinesEdge = myHost.getTimeForX(to - cursorRadius);
            if (from < tomorrowLinesEdge) {
                layoutDay(from, tomorrowLinesEdge);
            }
        }
    }

    @Override
    public void setColor(int value)
    {
        // Does nothing when the colour is unchanged; otherwise it recolours every child, which
        // assumes all children are TextLabels.
        if (myColor == value) return;
        myColor = value;
        int n = getChildren().size();
        for (int i = 0; i < n; i++) {
            TextLabel txt = (TextLabel)getChildAt(i);
            txt.setColor(value);
        }
    }

}
