/*
 * Shows a location's forecast as a horizontally swipeable row of day tiles, tile i standing for
 * the day myTodayDate plus i days. Stage attach, location changes, visibility and a timer one
 * second past local midnight all call update(), which rereads today's date and the forecast day
 * count and invalidates the panel. doLayout() then derives the page cell count and cell width from
 * the panel width, lets updateContent() reuse or create tiles, and passes the geometry to the
 * SwipeController. Changes to myMoment, including D-pad left and right while the panel or a tile
 * has focus, move the selected tile and its underline. doInit() must run before update(), because
 * it creates the swipe controller and the midnight timer.
 */
package yo.lib.gl.ui.forecastPanel;

import java.util.ArrayList;

import android.view.KeyEvent;

import kotlin.Unit;

import app.core.AppConfig;
import app.core.Log;
import app.core.color.HslColor;
import app.render.KeyEventWrapper;
import app.render.UnitQuad;
import app.core.render.WeatherIcon;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SwipeController;
import rs.lib.gl.ui.UiComponent;
import rs.lib.gl.ui.layout.LayoutOptions;
import rs.lib.mp.Features;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.time.Timer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.ui.skin.Skin;
import rs.lib.mp.unit.UnitSystem;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;

/**
 *  A row of day tiles; the number of tiles shown depends on the available width.
 * 
 */
public class ForecastPanel extends UiComponent {
	public static float SIDE_GAP = 120;
	public static float STRIPE_VECTOR_HEIGHT = 5;
	/**
	 * When true, doLayout shows exactly pageCellCount tiles filling the width, with no half cell
	 * peeking in.
	 */
	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	public boolean showSideFields = true; 
	/**
	 * Overwritten from the skin scale on every size or full invalidation in doLayout, so this
	 * initial value only holds before the first layout.
	 */
	public float minCellWidth = 150;
	private UiComponent myTileContainer;

	public WeatherIcon smallWeatherIconMc;

	public int background /*color*/ = 0xFFFFFF;
	public float backgroundAlpha /*float*/ = 0.5f;
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
	public HslColor tempHsl = new HslColor();
	/**
	 * May be fractional; updateContent gives each tile an integer width by flooring the running x.
	 */
	private float myCellWidth;
	/**
	 * Sum of all cell widths, used to place the right side field just after the last tile.
	 */
	private float myTilesWidth;
	private boolean myIsAutoSwipeToSelection = false;
	/**
	 * Local day start in ms for today; tile i gets this plus i times 86400000.
	 */
	private long myTodayDate;
	private int myForecastDayCount = 0;
	/**
	 * Number of tiles actually laid out, which doLayout raises to the page cell count when the
	 * forecast has fewer days.
	 */
	private int myDayCount = 0;
	private DayTile mySelectedTile;
	/**
	 * -1 means no tile is selected.
	 */
	private int mySelectedDayIndex = -1;
	private Container myContent;
	private Location myLocation;
	private Moment myMoment;
	private Container myContentContainer;
	private Container myScrolledContainer;
	private UnitQuad myLeftField;
	private UnitQuad myRightField;
	private DayOutline myDayOutline;
	/**
	 * Every tile ever created, by day index; dropTiles only empties the container, so
	 * updateContent re-adds these same instances.
	 */
	private ArrayList<UiComponent> myDayTilesCache;
	/**
	 * -1 means no limit; otherwise forecast days at or after this index get limitedDay set.
	 */
	private int myLimitedDayCount = -1;
	private boolean myIsRoundTop = false;
	private int myPageCellCount;
	private boolean myIsTileFocused = false;
	/**
	 * Tracks whether onKey is registered on the stage input, so adds and removes stay paired.
	 */
	private boolean myIsFocusKeyListened = false;
	private Timer myLiveDateChangeTimer;
	private UiComponent myTimeBar;
	private UnitQuad mySelectionUnderline;
	public static Rectangle sHelperRect = new Rectangle();
	private SwipeController mySwipeController;

	private EventListener<Event> onKey = (event) -> ForecastPanel.this.handleKeyEvent(event);

	private EventListener<Event> onSwipeScrollX = new EventListener<Event>() {
		public void onEvent(Event e) {
			ForecastPanel.this.reflectScrollX(ForecastPanel.this.mySwipeController.getScrollX());
		}
	};

	private EventListener<Event> onSwipeIndexChange = (event) -> {
    };

	private EventListener<Event> onUnitSystemChange = (event) -> ForecastPanel.this.onUnitSystemChanged(event);

	private EventListener<Event> onLocaleChange = (event) -> ForecastPanel.this.onLocaleChanged(event);

	/**
	 * Posted to the thread controller; rereads today's date and drops the tiles so the next layout
	 * redates and revalidates every tile.
	 */
	private EventListener<Event> onDebugGmtChange = new EventListener<Event>() {

		public void onEvent(Event e) {
			ForecastPanel.this.getThreadController().post(() -> {
                ForecastPanel.this.myTodayDate = ForecastPanel.this.myLocation.info.dates.getTodayDate();
                ForecastPanel.this.dropTiles();
                ForecastPanel.this.invalidateAll();
                return null;
            });
		}
	};

	private EventListener<Event> onLocationChange = (event) -> ForecastPanel.this.onLocationChanged(event);

	private EventListener<Event> onMomentChange = (event) -> ForecastPanel.this.onMomentChanged(event);

	private EventListener<Event> onLiveDateChangeTick = (event) -> ForecastPanel.this.onLiveDateTick(event);

	private EventListener<Event> onSchemeChange = (event) -> ForecastPanel.this.onSchemeChanged(event);


	/**
	 * Builds the hierarchy this > myContentContainer > myScrolledContainer (moved by swiping) >
	 * myContent > a single-row, zero-gap tile container; side fields join myContent later in
	 * updateContent.
	 */
	public ForecastPanel(Location location) {

		

		this.myLocation = location;
		this.name = "ForecastPanel";

		this.setInteractive(true);
		this.setFocusable(true);

		this.myMoment = new Moment();
		this.myDayTilesCache = new ArrayList<UiComponent>();

		this.myContentContainer = new Container();
		this.addChild(this.myContentContainer);

		this.myScrolledContainer = new Container();
		this.myContentContainer.addChild(this.myScrolledContainer);

		this.myContent = new Container();
		this.myContent.name = "content";
		this.myScrolledContainer.addChild(this.myContent);

		LayoutOptions layout = new LayoutOptions();
		layout.singleRow = true;
		layout.setGap(0);
		LayoutContainer tileContainer = new LayoutContainer(layout);

		tileContainer.setScrollable(false);
		this.myTileContainer = tileContainer;
		this.myTileContainer.name = "tileContainer";
		this.myContent.addChild(this.myTileContainer);

		this.smallWeatherIconMc = new WeatherIcon(res.gl.icons.IconResources.getInstance().library.create("weather_icon"));
	}
	
	/**
	 * Only key-down and repeat actions count; D-pad left and right are marked handled, other keys
	 * pass untouched.
	 */
	private void handleKeyEvent(Event e) {
		KeyEventWrapper ke = (KeyEventWrapper)e;
		int key = ke.getKeyEvent().getKeyCode();
		int type = ke.getKeyEvent().getAction();
		if (type == KeyEvent.ACTION_DOWN || type == KeyEvent.ACTION_MULTIPLE) {
			if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
				this.onLeft(ke);
				ke.handled = true;
			} else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
				this.onRight();
				ke.handled = true;
			}
		}
	}

	/**
	 * The 40 height is replaced by the tile container height right after creation in
	 * updateContent.
	 */
	private UnitQuad createMargin() {
		this.getStage().getSkin().getScale();

		UnitQuad q = new UnitQuad();
		q.setSize(this.sideMargin, 40);
		return q;
	}

	private void onUnitSystemChanged(Event event) {
		this.getThreadController().post(() -> ForecastPanel.this.rebuildTilesOnUnitChange());
	}

	/**
	 * Returns Unit so it can be posted as a Kotlin function; dropping tiles makes the next layout
	 * re-add them and refresh their content in the new units.
	 */
	private Unit rebuildTilesOnUnitChange() {
		this.dropTiles();
		this.invalidateAll();

		return null;
	}

	/**
	 * Removes from the last child down; the tiles survive in myDayTilesCache.
	 */
	private void dropTiles() {
		UiComponent tc = this.myTileContainer;
		while (tc.getChildren().size() != 0) {
			tc.removeChild(tc.getChildAt(tc.getChildren().size() - 1));
		}
	}

	private void onLocaleChanged(Event event) {
		this.getThreadController().post(() -> ForecastPanel.this.rebuildTilesOnLocaleChange());
	}
	
	private Unit rebuildTilesOnLocaleChange() {
		this.dropTiles();
		this.invalidateAll();
		
		return null;
	}
	
	private int findForecastDayCount() {
		return this.myLocation.info.dates.getForecastDayCount();
	}
	
	/**
	 * Targets one second after the next local midnight; for localMs 23 hours after midnight,
	 * 86400000 + 1000 - 82800000 gives 3601000 ms.
	 */
	private long findNextDateDelayMs(long localMs) {
		long localMdnt = TimeUtils.getDayStart(localMs);
		return 86400000L + localMdnt + 1000 - localMs;
	}
	
	/**
	 * Returns the day difference between the moment and today when it lies within 0..myDayCount-1,
	 * otherwise -1; with 7 tiles a difference of 3 gives 3 and 7 gives -1.
	 */
	private int findSelectedDayIndex() {
		long moment = this.myMoment.getLocalTimeMs();
		long days = TimeUtils.daysBetween(moment, this.myTodayDate);
		if (days >= 0 && days <= this.myDayCount - 1) {
			return (int) days;
		}
		return -1;
	}
	
	/**
	 * Floors to whole pixels, then recomputes which tiles now overlap the view.
	 */
	private void reflectScrollX(float scrollX) {
		this.myScrolledContainer.setX((float) Math.floor(scrollX));
		this.updateTilesVisibility();
	}
	
	/**
	 * The underline is scale*2 pixels high at the panel's bottom edge and spans the selected tile
	 * including its paddings; while the panel or a tile has focus, focus is handed to the selected
	 * tile.
	 */
	private void layoutSelection() {
		DayTile selection = this.mySelectedTile;
		
		float scale = this.getStage().getSkin().getScale();
		
		if (this.mySelectionUnderline != null) {
			this.mySelectionUnderline.setVisible(selection != null);
			if (selection != null) {
				this.mySelectionUnderline.setX(selection.getX() - selection.paddingLeft);
				int uh = (int)(scale*2); 
				this.mySelectionUnderline.setY(this.getHeight() - uh);
				this.mySelectionUnderline.setSize(selection.getWidth() + selection.paddingLeft + selection.paddingRight, uh);
			}
		}
		
		this.layoutMargins();
		
		if (this.myIsFocused || this.myIsTileFocused) {
			if (this.mySelectedTile != null) {
				this.mySelectedTile.setFocused(true);
			}
			else if (this.myIsTileFocused) {
				this.setFocused(true);
			}
			
			if(this.myDayOutline != null) this.myDayOutline.update();
			
		}
	}
	
	/**
	 * In LTR the left field sits just left of x=0 and the right field starts at myTilesWidth; in
	 * RTL both are placed relative to the tile container's x.
	 */
	private void layoutMargins() {
		boolean rtl = Localizer.isRtl;
		
		if (this.myLeftField != null) {
			this.myLeftField.setX(rtl ? this.myTileContainer.getX() - this.myTileContainer.getWidth() - (float) Math.floor(this.myLeftField.getWidth()) : (float) Math.floor(-this.myLeftField.getWidth()));
			this.myRightField.setX(rtl ? this.myTileContainer.getX() : (float) Math.floor(this.myTilesWidth));
		}
	}
	
	/**
	 * Pressed tiles keep their current visibility; a missing child is logged and skipped.
	 */
	private void updateTilesVisibility() {
		Container tc = this.myTileContainer;
		for (int i = 0; i < this.myDayCount; i++) {
			DayTile t = (DayTile)tc.getChildAt(i);
			if (t == null) {
				Log.warn("ForecastPanel, tile missing, i=" + i);
				continue;
			}
			
			if (t.isPressed()) continue;
			
			this.updateTileVisibility(t);
		}
	}

	/**
	 * x is the tile's left edge in panel coordinates; a tile is hidden when it ends left of 0 or
	 * starts past the width, so with width 400 a tile at x=-100 of width 80 is hidden and one at
	 * x=390 is shown. A tile that becomes visible is validated at once.
	 */
	public void updateTileVisibility(DayTile t) {
		float x = this.myScrolledContainer.getX() + this.myTileContainer.getX() + t.getX();
		if (Localizer.isRtl) {
			x = this.myScrolledContainer.getX() + this.getWidth() + t.getX();
		}
		boolean isVisible = x + t.getWidth() < 0 || x > this.getWidth() - 0? false : true;
		if (t.isVisible() != isVisible) {
			t.setVisible(isVisible);
			if (isVisible) t.validate();
		}
	}
	
	/**
	 * Skips when there is no controller, no selection or sf is 0; otherwise moves the target by
	 * (pageCells-1)*sf cells and clamps it, so index 5 with 4 page cells gives 8 for sf=1 and 2
	 * for sf=-1.
	 */
	private void revealSelectionFar() {
		if (this.mySwipeController == null) return;
		int index = this.mySelectedDayIndex;
		
		if (index == -1) return;
		
		float sf = this.mySwipeController.getScrollForIndex(index);
		if (index == -1) {
			this.mySwipeController.stop(); // abort animation
			return;
		}
		
		if (sf == 0) return;			
		
		int pageCells = this.myPageCellCount;
		index = (int)(index + (pageCells - 1) * sf);
		
		if (index < 0) index = 0;
		if (index > this.myDayCount - 1) index = this.myDayCount - 1;
		this.mySwipeController.scrollToIndex(index);
	}
	
	/**
	 * Throws without a location id and returns silently without weather; otherwise restarts the
	 * midnight timer, rereads today and the forecast day count, and invalidates everything so
	 * doLayout rebuilds the tiles.
	 */
	private void update() {
		if (this.myLocation.getId() == null) throw new RuntimeException("locationId" + " is null");
		if (this.myLocation.getWeather() == null) return;
		
		this.updateLiveDateChangeTimer();
		
		this.myTodayDate = this.myLocation.info.dates.getTodayDate();
		this.myForecastDayCount = this.findForecastDayCount();
		this.invalidateAll();
	}
	
	/**
	 * Side fields take the skin's dark background color and alpha, the outline its focus color;
	 * nothing happens without a stage.
	 */
	private void updateColor() {
		if (this.getStage() == null) return;
		Skin style = this.getStage().getSkin();
		if (this.myLeftField != null) {
			this.myLeftField.setColor(style.getColor("darkBackgroundColor"));
			float alpha = style.getFloat("darkBackgroundAlpha");
			this.myLeftField.setAlpha(alpha);
		}
		
		if (this.myRightField != null) {
			this.myRightField.setColor(style.getColor("darkBackgroundColor"));
			float alpha = style.getFloat("darkBackgroundAlpha");
			this.myRightField.setAlpha(alpha);
		}
		
		if (this.myDayOutline != null) {
			this.myDayOutline.setColor(style.getColor("focusColor"));
		}
	}
	
	private void updateContent() {
		// Without weather there are no days to show yet, as in update().
		if (this.myLocation.getWeather() == null) return;
		float timeZone = this.myLocation.getWeather().getTimeZone();
		
		long date = this.myTodayDate;
		int dayCount = this.myDayCount;

		float x = 0;
		UiComponent tc = this.myTileContainer;
		
		// remove redundant tiles
		if (dayCount != -1 && dayCount != 0) {
			while (tc.getChildren().size() > dayCount) {
				tc.removeChild(tc.getChildAt(tc.getChildren().size() - 1));
			}
		}
		
		// create left and right margin
		if (this.myLeftField == null && this.showSideFields) {
			UnitQuad q = this.createMargin();
			this.myLeftField = q;
			q.name = "leftMargin";
			q.setHeight(this.myTileContainer.getHeight());
			this.myContent.addChild(q);
			
			q = this.createMargin();
			this.myRightField = q;
			q.name = "rightMargin";
			q.setHeight(this.myTileContainer.getHeight());
			this.myContent.addChild(q);
			
			this.updateColor();
		}
		
		// day tiles
		for (int i = 0; i < dayCount; i++, date += 86400000L) {
			DayTile tile = null;
			if (i < tc.getChildren().size()) {
				tile = (DayTile)tc.getChildAt(i);
			}
			else {
				if (i < this.myDayTilesCache.size()) {
					tile = (DayTile)this.myDayTilesCache.get(i);
				}
				else {
					tile = new DayTile(this);
					tile.isToday = i == 0;
					tile.setVisible(false);
					this.myDayTilesCache.add(tile);
				}
				
				tc.addChild(tile);
			}
			
			if (tile == null) {
				Log.warn("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + date);
				
				return;
			}

			// Flooring the running x keeps the sum of tile widths equal to the floor of the total;
			// with cellWidth 85.5 the first two tiles get 85 and 86.
			int cx = (int)(Math.floor(x + this.myCellWidth) - Math.floor(x));
			tile.firstTile = (i == 0);
			tile.lastTile = (i == this.myDayCount - 1);
			
			tile.setWidth(cx);
			x += this.myCellWidth;
			tile.setHeight(this.myTileContainer.getHeight());
			// limitedDay marks days inside the forecast but at or beyond the limit; days past the
			// forecast never get it.
			tile.limitedDay = this.myLimitedDayCount != -1 && i >= this.myLimitedDayCount && i < this.myForecastDayCount;
			// Each tile's moment is set to its local day in the weather time zone and locked to
			// it.
			Moment moment = tile.getMoment();
			moment.setTimeZone(timeZone);
			moment.setLocalDay(date);
			moment.setLocalLock(true);
			moment.commit();

			tile.invalidateContent();
			tile.validate();
		}
		
		// resize container
		this.myTilesWidth = x;
		this.layoutMargins();
		tc.invalidate();
		tc.validate();
		
		this.updateTilesVisibility();
	}
	
	/**
	 * Tiles report their own focus here so the key listener stays registered while any tile is
	 * focused.
	 */
	public void afterTileFocused(boolean isFocused) {
		this.myIsTileFocused = isFocused;
		this.updateFocusKeyListener();
	}
	
	/**
	 * The key listener and the outline are active exactly while the panel or a tile is focused;
	 * the flag makes repeated calls no-ops.
	 */
	private void updateFocusKeyListener() {
		if (this.getStage() == null) return;
		boolean isNeed = this.myIsFocused || this.myIsTileFocused;
		
		if (this.myIsFocusKeyListened == isNeed) return;
		
		this.myIsFocusKeyListened = isNeed;
		
		if (this.myDayOutline != null)
			this.myDayOutline.setVisible(isNeed);
		
		if (isNeed) this.getStage().getInput().add(this.onKey);
		else this.getStage().getInput().remove(this.onKey);
	}
	
	@Override
	public void setFocused(boolean isFocused) {
		if(this.myIsFocused == isFocused) return;
		if (isFocused == false) {
			super.setFocused(false);
		}
		else if (this.mySelectedTile == null) {
			super.setFocused(true);
		}
		else {
			this.mySelectedTile.setFocused(true);
		}
		
		this.updateFocusKeyListener();
		
		this.invalidate();
	}

	/**
	 * A tick calls update(), which restarts the timer, so it refires after each local midnight.
	 */
	private void updateLiveDateChangeTimer() {
		this.myLiveDateChangeTimer.stop();
		long localMs = TimeUtils.getLocalNow(this.myMoment.getTimeZone());
		long ms = this.findNextDateDelayMs(localMs);
		this.myLiveDateChangeTimer.setDelay(ms);
		this.myLiveDateChangeTimer.start();
	}
	
	/**
	 * Returns early when the valid selected index is unchanged; otherwise deselects the old tile,
	 * selects the new one and, with auto swipe on, scrolls it into view.
	 */
	private void updateSelection() {
		int index = this.findSelectedDayIndex();
		if (this.mySelectedDayIndex != -1 && this.mySelectedDayIndex == index) {
			return;
		}
		
		index = index != -1 ? index : -1;
		DayTile t = index != -1 && this.myTileContainer.getChildren().size() != 0 ? (DayTile)this.myTileContainer.getChildAt(index) : null;
		
		if (this.mySelectedTile == t) return;
		
		if (this.mySelectedTile != null) this.mySelectedTile.setSelected(false);
		if (t != null) t.setSelected(true);
		else index = -1;
		
		this.mySelectedTile = t;
		this.mySelectedDayIndex = index;
		if (t != null && this.myIsAutoSwipeToSelection) this.revealSelectionFar();
		
		this.layoutSelection();
	}
	
	public void resetPage() {
		if (this.mySwipeController == null) {
			Log.warn("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}
		this.mySwipeController.setPage(0);
	}
	
	@Override
	protected void doInit() {
		this.mySwipeController = new SwipeController();
		this.mySwipeController.scrollXEvent.add(this.onSwipeScrollX);
		this.mySwipeController.indexChangeEvent.add(this.onSwipeIndexChange);
		this.mySwipeController.snapEnabled = true;
		this.mySwipeController.pagingEnabled = true;
		this.mySwipeController.dragEnabled = true;
		this.mySwipeController.setSideMargin(this.sideMargin);
		this.mySwipeController.attach(this);
		
		UnitSystem.changeEvent.add(this.onUnitSystemChange);
		Localizer.localeChangeEvent.add(this.onLocaleChange);
		if (Features.isDebug) TimeUtils.debugChangeEvent.add(this.onDebugGmtChange);
		
		this.myLiveDateChangeTimer = new Timer(1000);
		this.myLiveDateChangeTimer.getOnTick().add(this.onLiveDateChangeTick);

		Skin style = this.getStage().getSkin();
		float scale = style.getScale();
		
		float h = (float)Math.floor(48 * scale);
		if (!AppConfig.isPhone) h = (float)Math.floor(70 * scale);
		this.setHeight(h);
	}

	public void setAutoSwipeToSelection(boolean value) {
		if (this.myIsAutoSwipeToSelection == value) return;
		this.myIsAutoSwipeToSelection = value;
		if (value) this.revealSelectionFar();
	}

	@Override
	public void setVisible(boolean value) {
		if (this.isVisible() == value) return;
		
		super.setVisible(value);
		if (this.parent == null) return;

		if (value) this.update();
	}

	@Override
	protected void doLayout() {
		if (!this.isVisible()) return;
		if (this.getStage() == null) return;
		Skin style = this.getStage().getSkin();
		float scale = style.getScale();
		
		if (this.myIsAllInvalid || this.myIsSizeInvalid) {

			this.minCellWidth = (float)Math.floor(74 * scale);
			
			if (!AppConfig.isPhone) {
				if (this.getStage().isWide()) this.minCellWidth = (float)Math.floor(94 * scale);
				else this.minCellWidth = (float)Math.floor(114 * scale);
			}
			
			// define each page cell count
			int pageCellCount = (int)Math.floor((this.getWidth() - this.minCellWidth/2) / this.minCellWidth);
			
			this.myDayCount = this.myForecastDayCount;
			
			// define each cell width
			float cellWidth = this.getWidth() / (pageCellCount + 0.5f);
			float pageOffset = cellWidth/2;
			
			// center tiles inside if there fixed amount of days
			if (this.isFixedWidth || this.myDayCount <= pageCellCount) {
				this.myDayCount = pageCellCount;
				cellWidth = this.getWidth()/(float)pageCellCount;
				pageOffset = 0;
			}

			this.myCellWidth = cellWidth;
			
			if (this.myPageCellCount != pageCellCount) {
				this.myPageCellCount = pageCellCount;
			}

			this.myTileContainer.setHeight(this.getHeight());
			this.updateContent();
			
			this.myTileContainer.validate();
			
			// In RTL the tile container is anchored at the right edge.
			float tx = Localizer.isRtl ? (float)this.getWidth() : 0;
			this.myTileContainer.setX(tx);
			
			// The controller is fed after updateContent so its item count matches the tiles just
			// laid out.
			this.mySwipeController.setItemCount(this.myDayCount);
			this.mySwipeController.setCellWidth(this.myCellWidth);
			this.mySwipeController.setPageCellCount(this.myPageCellCount);
			this.mySwipeController.setPageOffset(pageOffset);
			this.mySwipeController.setViewWidth(this.getWidth());
			this.updateSelection();
			this.revealSelectionFar();
		}
		
		this.layoutSelection();

		if (Log.verbose) {
		}

		// Keeps the hit rectangle covering the whole panel at its current size.
		Rectangle hr = this.getHitRect();
		if (hr == null) this.setHitRect(new Rectangle(0, 0, this.getWidth(), this.getHeight()));
		else {
			hr.setWidth(this.getWidth());
			hr.setHeight(this.getHeight());
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		if (AppConfig.hasDayOutline && !Log.suppressed) {
			if (this.myDayOutline == null) {
				this.myDayOutline = new DayOutline(this);
				this.myDayOutline.setVisible(false);
				this.addChild(this.myDayOutline);
			}
		}
		
		this.getStage().getSkin().getSchemeChangeEvent().add(this.onSchemeChange);
		this.myMoment.changeEvent.add(this.onMomentChange);
		this.myLocation.changeEvent.add(this.onLocationChange);
		
		this.update();
		
		this.updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {
		this.getStage().getSkin().getSchemeChangeEvent().remove(this.onSchemeChange);
		this.myMoment.changeEvent.remove(this.onMomentChange);
		this.myLocation.changeEvent.remove(this.onLocationChange);
		
		if (this.myIsFocusKeyListened) {
			this.getStage().getInput().remove(this.onKey);
			this.myIsFocusKeyListened = false;
		}
		
		super.doStageRemoved();
	}
	
	private void onLocationChanged(Event event) {
		LocationDelta delta = (LocationDelta)((DeltaEvent)event).delta;
		// The panel rebuilds for a new place, new info or a new forecast.
		if (delta.all || delta.forecast != null) {
			this.update();
		}
	}
	
	private void onMomentChanged(Event event) {
		this.updateSelection();
	}
	
	private void onLiveDateTick(Event event) {
		this.update();
	}
	
	public boolean isRoundTop() {
		return this.myIsRoundTop;
	}
	
	public void setRoundTop(boolean value) {
		if (this.myIsRoundTop == value) return;
		this.myIsRoundTop = value;
		this.invalidateAll();
		this.dropTiles();
	}
	
	public void setLimitedDayCount(int value) {
		if(this.myLimitedDayCount == value) return;
		
		this.myLimitedDayCount = value;
		
		this.invalidateAll();
		this.dropTiles();
	}
	
	public void onTileTap(DayTile tile) {
		this.revealSelectionFar();
	}
	
	public void setTimeBar(UiComponent value) {
		this.myTimeBar = value;
	}
	
	/**
	 * Requires setTimeBar to have been called first.
	 */
	public int getTimeBarHeight() {
		return (int)this.myTimeBar.getHeight();
	}
	
	/**
	 * stamp is the start of tomorrow in local time; when one day back would land on or before it,
	 * Moment.stepBack() is used, or, at the moment's limit on the first press rather than a key
	 * repeat, back navigation. From three days ahead the moment jumps one whole local day back
	 * instead.
	 */
	private void onLeft(KeyEventWrapper e) {
		long time = this.myMoment.getLocalTimeMs();
		long stamp = TimeUtils.getDayStart(TimeUtils.getLocalNow(this.myMoment.getTimeZone())) + 86400000L;
		if ((time - 86400000L) <= stamp) {
			if (this.myMoment.isAtLimit() && e.getKeyEvent().getRepeatCount() == 0) {
                this.getStage().getSkin().getBackController().back();
			}
			else {
				this.myMoment.stepBack();
			}
		}
		else {
			this.myMoment.setLocalDay(this.myMoment.getLocalTimeMs() - 86400000L);
			this.myMoment.commit();
		}
	}
	
	/**
	 * Moves one local day ahead; committing fires onMomentChange, which moves the selection.
	 */
	private void onRight() {
		this.myMoment.setLocalDay(this.myMoment.getLocalTimeMs() + 86400000L);
		this.myMoment.commit();
	}
	
	@Override
	protected void doDispose() {
		if (this.mySwipeController != null) {
			this.mySwipeController.indexChangeEvent.remove(this.onSwipeIndexChange);
			this.mySwipeController.scrollXEvent.remove(this.onSwipeScrollX);
			this.mySwipeController.stopAnimations();
			this.mySwipeController.dispose();
			this.mySwipeController = null;
		}
		UnitSystem.changeEvent.remove(this.onUnitSystemChange);		
		Localizer.localeChangeEvent.remove(this.onLocaleChange);
		if (Features.isDebug) TimeUtils.debugChangeEvent.remove(this.onDebugGmtChange);
		
		if (this.myLiveDateChangeTimer != null) {
			this.myLiveDateChangeTimer.getOnTick().remove(this.onLiveDateChangeTick);
			this.myLiveDateChangeTimer.stop();
		}
		
		this.myLocation = null;
	}
	
	private void onSchemeChanged(Event event) {
		this.updateColor();
	}
	
	public Location getLocation() {
		return this.myLocation;
	}
	
	public UiComponent getTileContainer() {
		return this.myTileContainer;
	}
	
	public Moment getMoment() {
		return this.myMoment;
	}
	
	public DayTile getSelectedTile() {
		return this.mySelectedTile;
	}

}
