/*
 * Draws the time bar cursor from body, dot and glow sprites supplied through setters, which must
 * all be set before the cursor joins the stage. updateView rebuilds the inner container, sizes the
 * dot to 60% of the body and centres it, recolours from the skin, and sizes the component to the
 * body. doLayout then pivots it on the body's centre. Live state, focus and scheme changes all
 * rerun the colouring, and the first two also rebuild the view.
 */
package yo.lib.gl.ui.timeBar;

import app.render.TextureSprite;

import app.core.AppConfig;

import rs.lib.gl.util.BoundsHelper;
import rs.lib.gl.ui.UiComponent;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.ui.skin.Skin;

public class TimeBarCursor extends UiComponent {
	private DisplayObject myShadow;
	private DisplayObject myBody;
	private DisplayObject myDot;
	private Container myContainer;
	private DisplayObject myGlow;

	private Boolean myIsLive = false;
	private TimeBar myHost;

	private EventListener onSchemeChange = (EventListener<Event>) (e) -> {
        handleSchemeChange(e);
    };

	/**
	 * Alpha applied on every recolour; zero also hides the cursor.
	 */
	private float myAlphaPhase = 1;

	public TimeBarCursor(TimeBar parent) {
		myHost = parent;
		name = "cursor";

		myContainer = new Container();
		addChild(myContainer);
	}

	private void handleSchemeChange(Event e) {
		updateColor();
	}

	//update the color to render a cursor properly
	private void updateColor() {
		// Off the stage there is no skin; doStageAdded updates the view.
		if (getStage() == null) return;
		Skin skin = getStage().getSkin();
		// Body and dot take the skin's minorColor, except in live mode, where the dot uses a fixed
		// colour.
		int color = skin.getColor("minorColor");

		float alpha = skin.getFloat("alpha");
        setColorLight(color);
		setAlpha(myAlphaPhase);
		if (myIsLive) {
			myDot.setColor(0x70a7c3);
			myBody.setColor(color);
		}
		else {
			myDot.setColor(color);
			myBody.setColor(color);
		}
		
		// With glow on, body and glow share one colour that depends on focus, and it replaces the
		// skin colour set above.
		if (AppConfig.isGlowEnabled)
		{
			int glowColor = 0xa9e6ff;
			if (!myIsFocused) glowColor = 0xffffff;
			myBody.setColor(glowColor);
			myGlow.setColor(glowColor);
		}
	}

	private void updateView() {
		// Off the stage there is no skin; doStageAdded updates the view.
		if (getStage() == null) return;
		float s = getStage().getSkin().getScale();
		float width;
		// Children are cleared and added again so their order matches the current glow setting;
		// with glow, the glow sits under the body and the dot is left out.
		myContainer.removeChildren();
		myDot.setScaleX(myBody.getScaleX() * 0.6f);
		myDot.setScaleY(myBody.getScaleY() * 0.6f);
		width = BoundsHelper.INSTANCE.getWidth(myBody);
		BoundsHelper.INSTANCE.getHeight(myBody);
		myDot.setX((width / 2) - BoundsHelper.INSTANCE.getWidth(myDot) / 2);
		myDot.setY((width / 2) - BoundsHelper.INSTANCE.getHeight(myDot) / 2);
		if (AppConfig.isGlowEnabled)
		{
			if (myIsLive)
			{
				myContainer.addChild(myGlow);
				myContainer.addChild(myBody);
			}
			else
			{
				myContainer.addChild(myGlow);
				myContainer.addChild(myBody);
			}
		}
		else
		{
			myContainer.addChild(myBody);
			myContainer.addChild(myDot);
		}
		updateColor();
		// Component size follows the body's bounds, so doLayout's pivot lands at its centre.
		setSizeInternal(BoundsHelper.INSTANCE.getWidth(myBody), BoundsHelper.INSTANCE.getHeight(myBody), false);
		invalidateAll();
	}

	@Override
	protected void doLayout() {
		if (getStage() == null || myBody == null) return;
		BoundsHelper h = BoundsHelper.INSTANCE;
		setPivotX(h.getWidth(myBody) / 2);
		setPivotY(h.getHeight(myBody) / 2);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateView();
		getStage().getSkin().getSchemeChangeEvent().add(onSchemeChange);
		
	}

	@Override
	protected void doStageRemoved() {
		getStage().getSkin().getSchemeChangeEvent().remove(onSchemeChange);
		super.doStageRemoved();
	}

	public void setAlphaPhase(float value) {
		if (myAlphaPhase == value) return;
		myAlphaPhase = value;
		updateColor();
		if (value == 0) setVisible(false); else setVisible(true);
	}

	public void setBody(TextureSprite value) {
		myBody = value;
		invalidateAll();
	}

	public void setDot(Container value) {
		myDot = value;
		invalidateAll();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// The host is told about the focus change before the view is rebuilt for it.
		myHost.afterCursorFocused(value);
		updateView();
	}

	public void setGlow(TextureSprite value) {
		myGlow = value;
		invalidateAll();
	}

	public void setLive(boolean value) {
		if (myIsLive == value) return;
		myIsLive = value;
		updateView();
	}

	public void setShadow(Container value) {
		myShadow = value;
		invalidateAll();
	}
}
