/*
 * Draws hour labels and a current-time marker along a time bar, placing each at the x position the
 * host TimeBar gives for a time. Most listeners (location, date, time format, minute ticks) only
 * mark the layer invalid, and doLayout then rebuilds the labels when everything or the size is
 * invalid, and refreshes the live mark when its flag is set. Labels and ticks are pooled by name
 * in two containers: counters reset at each pass, request methods hand out the next item, and
 * leftovers are hidden afterwards. A stripe set once from outside is drawn behind everything and
 * coloured by focus.
 */
package yo.lib.gl.ui.timeBar;

import app.core.Log;
import app.core.AppConfig;
import app.render.UnitQuad;
import app.core.render.font.TextLabel;

import rs.lib.gl.shape.ColorRect;
import rs.lib.gl.ui.UiComponent;
import rs.lib.mp.Features;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.DateChangeMonitor;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeFormats;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.Timer;
import rs.lib.mp.ui.skin.Skin;

import yo.lib.mp.model.location.LocationDelta;

public class TimeLayer extends UiComponent {
	/**
	 * Unscaled width assumed for one time label; multiplied by the skin scale before layout uses
	 * it.
	 */
	public static final int MAX_TIME_WIDTH = 30;
	/**
	 * Unscaled minimum space between labels; replaced by 100 scaled units when dense marks are
	 * off.
	 */
	public static final int MIN_TIME_GAP = 12;
	private TimeBar myHost;
	private UnitQuad myLiveMark;
	private Container myTxtContainer;
	private Container myTickContainer;
    public FontStyle fontStyle;
	private DateChangeMonitor myDateChangeMonitor;
	private Timer myMinuteTimer;
	private ColorRect myStripe;
	private EventListener<Event> onTimeFormatChange = event -> {
        handleTimeFormatChange(event);
    };
    private EventListener<Event> onSchemeChange = event -> {
        handleSchemeChange(event);
    };
    private EventListener<Event> onLocationChange = event -> {
        handleLocationChange(event);
    };
    private EventListener<Event> onMinuteTick = event -> {
        handleMinuteTick(event);
    };
    private EventListener<Event> onDateChange = event -> {
        handleDateChange(event);
    };
	/**
	 * Set by invalidateLiveMark so the next doLayout reruns updateLiveMark without a full label
	 * rebuild.
	 */
	private boolean myIsLiveMarkInvalid = false;
	/**
	 * Set in every doLayout from Localizer.isRtl; flips the half-width offset used to centre a
	 * label on its x before rtl mirroring.
	 */
	private int myDirectionSign = 1;
	/**
	 * Labels handed out in the current pass, and the suffix of the next requested name, so it is
	 * reset to 0 before each pass.
	 */
	private int myTxtCount = 0;
	private int myTickCount = 0;
	
	/**
	 * Child order sets draw order: live mark, then labels, then ticks; the stripe later goes in at
	 * index 0, below all of them.
	 */
	public TimeLayer(TimeBar host) {
		myHost = host;
		name = "timeLayer";
		myLiveMark = new UnitQuad();
		addChild(myLiveMark);
		myTxtContainer = new Container();
		addChild(myTxtContainer);
		myTickContainer = new Container();
		addChild(myTickContainer);
		myHost.getLocation().changeEvent.add(onLocationChange);
		myDateChangeMonitor = new DateChangeMonitor(myHost.getMoment());
		myDateChangeMonitor.onChange.add(onDateChange);

		if (Features.trackTimeFormat) {
			TimeFormats.onChange.add(onTimeFormatChange);
		}
		
		myMinuteTimer = new Timer(60*1000);
		myMinuteTimer.getOnTick().add(onMinuteTick);
		validateMinuteTimer();
		
		invalidateLiveMark();
	}
	
	private void handleTimeFormatChange(Event e) {
		invalidateAll();
	}
	
	private void handleSchemeChange(Event e) {
		updateColor();
	}
	
	private void handleLocationChange(Event e) {
		// Only a location change flagged as affecting everything triggers a rebuild; the casts
		// expect a DeltaEvent carrying a LocationDelta.
		DeltaEvent event = (DeltaEvent) e;
		LocationDelta delta = (LocationDelta)event.delta;
		if(delta.all) invalidateAll();
	}
	
	private void handleMinuteTick(Event e) {
		invalidateLiveMark();
	}

	/**
	 * Items at or past the count were not requested this pass; they are hidden rather than removed
	 * so the next pass can reuse them.
	 */
	private void hideExtraMarks() {
		int i;
		for(i = myTxtCount; i < myTxtContainer.getChildren().size(); i++) {
			DisplayObject child = myTxtContainer.getChildAt(i);
			if (child.isVisible()) child.setVisible(false);
		}
		
		for(i = myTickCount; i < myTickContainer.getChildren().size(); i++) {
			DisplayObject child = myTickContainer.getChildAt(i);
			if (child.isVisible()) child.setVisible(false);
		}

	}

	private void handleDateChange(Event e) {
		invalidateAll();
	}

	/**
	 * For a day other than today, places five labels at 0, 6, 12, 18 and 24 hours (k = 4 gives
	 * i*24/4 = 6-hour steps). The last one is pulled back one second so it maps inside the same
	 * day, and reads 24:00 in 24-hour format.
	 */
	private void layoutDayMarks() {
        getStage().getSkin().getScale();
        TimeFormat format = TimeFormats.getCurrent();
        long begin = myHost.getMoment().getDayStart();
        int k = 4;
        for(int i = 0; i < k + 1; i++) {
            long time = begin + (i * 24/k) * 3600000L;
            String text = format.format(time);
            if (i == k) {
                time -= 1000;
                if (format.is24Hour()) text = "24:00";
            }
            float x = myHost.getXForTime(time);
            TextLabel label = requestTxt();
    		label.setText(text);
    		label.setX(myHost.rtl(x - myDirectionSign*label.getWidth()/2));
    		label.setY(0);
        }
	}

	private void layoutMarks() {
		boolean isToday = myHost.getMoment().isToday();
		// Both pool counters restart, so each request in the chosen layout reuses items from index
		// 0 upward.
		myTxtCount = 0;
		myTickCount = 0;
		
		if (isToday) {
			layoutTodayMarks();
			if (myHost.isTomorrowVisible()) layoutTomorrowMarks();
		} else {
			layoutDayMarks();
		}
		
		hideExtraMarks();
	}
		
	/**
	 * Works from the end of today backwards: the end label first, then hours 23, 22 … 0. Each hour
	 * is placed only if it fits left of scaleLimit. A label that would collide with the
	 * current-time position is moved one hour later if that fits, else hidden.
	 */
	private void layoutTodayMarks()
	{
		float uiScale = getStage().getSkin().getScale();
		TimeFormat format = TimeFormats.getCurrent();
		long time = TimeUtils.getLocalNow(myHost.getMoment().getTimeZone());
		long begin = TimeUtils.getDayStart(time);
		
		// The stripe reaches 40 scaled units past each side margin; its height leaves half a
		// scaled unit free at the bottom.
		float stripeOverhang = uiScale*40;
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - stripeOverhang);
			myStripe.setY(0);
			myStripe.setSize(getWidth() - myHost.sideMargin*2 + stripeOverhang*2, getHeight() - 0.5f*uiScale);
		}
		float minGap = uiScale*MIN_TIME_GAP;
		float minWidth = uiScale*MAX_TIME_WIDTH;
		if (!AppConfig.denseTimeMarks) {
			// wider gap between hour labels
			minGap = uiScale*100;
		}
		float margin = minGap / 2;
		float y = 0;
		
		float xLive = myHost.getXForTime(time);
        TextLabel endLabel = requestTxt();
        boolean visible = true;
		long endScaleTime = (begin + 86400000L);
		float x24 = myHost.getXForTime(endScaleTime - 1000);
		// The end label hides when now sits within one label width of the day end, e.g. at scale 1
		// when the two x positions are 30 units apart or less.
		visible = Math.abs(xLive - x24) > minWidth;
		endLabel.setVisible(visible);
		if (visible) {
		    endLabel.setText(format.is24Hour() ? "24:00" : "12 am");
			endLabel.setX(myHost.rtl(x24 - myDirectionSign * minWidth / 2));
		}
        float scaleLimit = x24 - minWidth / 2;
        float minWidth2 = uiScale * 18;

		for (int i = 1; i < 25; i++) {
			time = begin + (24-i) * 3600000L;
			x24 = myHost.getXForTime(time);
			float labelLeft = x24 - minWidth/2;
			// Stop once a label centred here would start inside the left margin of half the gap.
			if (labelLeft < margin) break;
			if (x24 + minWidth/2 + minGap < scaleLimit) {
                TextLabel hourLabel = requestTxt();
                String text = format.format(time);
                if (time == endScaleTime && format.is24Hour()) text = "24:00";
    			hourLabel.setText(text);
    			// The collision test uses half the label width plus 9 scaled units (half of
    			// minWidth2).
    			visible = Math.abs(xLive-x24) > hourLabel.getWidth()/2 + minWidth2/2;
    			if (!visible) {
    				time += 3600000L;
    				hourLabel.setText(format.format(time));
                    x24 = myHost.getXForTime(time);
    				visible = Math.abs(xLive - x24) > hourLabel.getWidth() / 2 + minWidth2 / 2
                            && x24 + minWidth / 2 < scaleLimit;
    			}
    			hourLabel.setVisible(visible);
    			if (visible) {
    				hourLabel.setX(myHost.rtl(x24 - myDirectionSign * hourLabel.getWidth() / 2));
    				hourLabel.setY(y);
    			}
                // The limit moves to this candidate's left edge whether or not the label ended up
                // visible.
                scaleLimit = labelLeft;
			}
		}
	}

	/**
	 * Skipped until the hours elapsed today reach 24 minus the host's minimal hours to fill the
	 * screen, e.g. with 6 it runs only from 18:00 on. Puts a localized "Tomorrow" caption just
	 * past tomorrow's start, then hour labels left to right while they lie within the layer width.
	 */
	private void layoutTomorrowMarks()
	{
		float uiScale = getStage().getSkin().getScale();
		TimeFormat format = TimeFormats.getCurrent();
		long time = TimeUtils.getLocalNow(myHost.getMoment().getTimeZone());
		float hours = TimeUtils.getHours(time);
		long begin = TimeUtils.getDayStart(time);
		float minGap = uiScale*MIN_TIME_GAP;
		float minWidth = uiScale*MAX_TIME_WIDTH;
		
		if (hours < 24 - myHost.getMinimalHoursToFillScreen()) {
			// better not to show tomorrow marks when little time to see "tomorrow"
			return;
		}
		
		long beginTomorrow = begin + 86400000L;
		myHost.getXForTime(beginTomorrow);
		
		float labelMargin = minGap / 4;
		// The caption starts a quarter gap after tomorrow's start, shifted back by the side
		// margin.
		float x = myHost.getXForTime(beginTomorrow) - myHost.sideMargin + labelMargin;
        TextLabel tomorrowLabel = requestTxt();
		tomorrowLabel.setText(Localizer.get("Tomorrow"));
		tomorrowLabel.setX(x);
		
		float scaleLimit = tomorrowLabel.getX() + tomorrowLabel.getWidth();
		
		float right = getWidth();
		
		for (int i = 0; i < 24; i++) {
			time = beginTomorrow + i*3600000L;
			x = myHost.getXForTime(time);
			if (x > right) break;
			if (x - minWidth/2 > scaleLimit) {
			    TextLabel txt = requestTxt();
				txt.setText(format.format(time));
				txt.setX(myHost.rtl(x - myDirectionSign * txt.getWidth() / 2));
				// The next label must start past this label's left edge plus minWidth plus minGap.
				scaleLimit = x - txt.getWidth()/2 + minWidth + minGap;
				txt.setY(0);
			}
		}
	}

    /**
     * Looks up the next tick by its name tick_N, creating a square two scaled units wide on first
     * use; alpha and visibility are reset on every request.
     */
    private UnitQuad requestTick() {
		String name = "tick_" + myTickCount;
		UnitQuad out = (UnitQuad)myTickContainer.getChildByName(name);
		if (out == null) {
			out = new UnitQuad();
			out.name = name;
			Skin lineStyle = getStage().getSkin();
			float lineWidth = lineStyle.getScale() * 2;
			out.setSize(lineWidth, lineWidth);
			myTickContainer.addChild(out);
		}
		out.setAlpha(0.5f);
		out.setVisible(true);
		myTickCount++;
		return out;
	}

	/**
	 * Looks up the next label by its name txt_N, so the N-th request of each pass returns the same
	 * object; a new label takes the fontStyle current at creation.
	 */
	private TextLabel requestTxt()
	{
		String name = "txt_" + myTxtCount;
		TextLabel out = (TextLabel)myTxtContainer.getChildByName(name);
		if (out == null) {
			out = new TextLabel(fontStyle);
			out.name = name;
			myTxtContainer.addChild(out);
		}
		out.setAlpha(0.9f);
		out.setVisible(true);
		myTxtCount++;
		return out;
	}

	/**
	 * The stripe is transparent white unless focus is inside the host, then it takes the skin's
	 * focusColor at full alpha; myStripe is used without a null check.
	 */
	private void updateColor() {
		int focusColor = 0xffffff;
        float alpha = 0;
		if (myHost.isFocusPartOfMe()) {
			focusColor = getStage().getSkin().getColor("focusColor");
			alpha = 1;
		}
		myStripe.setColor(focusColor);
		myStripe.setAlpha(alpha);
	}

	/**
	 * The mark shows only when the moment falls on today's local date and is not live. It is
	 * placed at the current local time, not at the moment's time, and its height follows the
	 * stripe.
	 */
	private void updateLiveMark() {
		validateMinuteTimer();
		long time = myHost.getMoment().getLocalTimeMs();
		long todayTime = TimeUtils.getLocalNow(myHost.getMoment().getTimeZone());
		
		boolean visible = TimeUtils.daysBetween(todayTime, time) == 0 && !myHost.getMoment().isLive();
		myLiveMark.setVisible(visible);
		if (!visible) return;
		
		Skin lineStyle = getStage().getSkin();
		float uiScale = lineStyle.getScale();
		int color = lineStyle.getColor("minorColor");
		float alpha = lineStyle.getFloat("alpha");
		myLiveMark.setColor(color);
		myLiveMark.setAlpha(alpha);
		
		float x = myHost.getXForTime(todayTime);
		myLiveMark.setX(myHost.rtl(x - myDirectionSign * myLiveMark.getWidth() / 2));
		myLiveMark.setY(0);
		myLiveMark.setWidth(6*uiScale);
		float lineWidth = 1 * uiScale;
		myLiveMark.setHeight(myStripe.getHeight()-lineWidth);
	}
	
	private void validateMinuteTimer() {
		// The per-minute refresh of the live mark runs only while the moment is not live, when the
		// mark can show.
		if (!myHost.getMoment().isLive()) myMinuteTimer.start(); else myMinuteTimer.stop();
	}
		
	/**
	 * Removes each listener the constructor added and stops the timer; the scheme listener is
	 * handled by doStageRemoved instead.
	 */
	@Override
	protected void doDispose() {
		myHost.getLocation().changeEvent.remove(onLocationChange);
		myDateChangeMonitor.onChange.remove(onDateChange);
		myDateChangeMonitor.dispose();
		
		if (Features.trackTimeFormat) {
			TimeFormats.onChange.remove(onTimeFormatChange);
		}
		
		myMinuteTimer.getOnTick().remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}

	@Override
	protected void doLayout() {
		// Refreshed before any layout so the label offsets follow the current locale direction.
		myDirectionSign = Localizer.isRtl ? -1 : 1;
		
		if (myIsAllInvalid || myIsSizeInvalid) layoutMarks();
		
		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) updateLiveMark();
		
		if (myStripe == null) return;
		
		updateColor();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		getStage().getSkin().getSchemeChangeEvent().add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved() {
		getStage().getSkin().getSchemeChangeEvent().remove(onSchemeChange);
		super.doStageRemoved();
	}

	public Container getTxtContainer() {
		return myTxtContainer;
	}
	
	public void invalidateLiveMark() {
		myIsLiveMarkInvalid = true;
		invalidate();
	}

	/**
	 * Only the first stripe is accepted; later calls are logged and ignored. Index 0 puts it
	 * beneath the live mark and labels, and the full invalidation then sizes and colours it.
	 */
	public void setStripe(ColorRect value) {
		if (myStripe != null) {
			Log.error("stripe already set");
			return;
		}
		addChildAt(value, 0);
		myStripe = value;
		invalidateAll();
	}
}
