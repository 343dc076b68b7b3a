/*
 * Drives one hot-air balloon actor across the landscape. Horizontal speed and tilt come from the
 * stage model's wind speed, and vertical motion comes from a heat-versus-gravity acceleration
 * worked out each tick. Touch events let the user drag the balloon. Stage-model changes re-apply
 * wind and lighting through listeners that are attached when the actor is added to the stage and
 * detached when it is removed. The balloon disposes itself once it leaves the host bounds
 * sideways, or past the top during a fiesta launch.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import lib.base.DeviceProfile;
import app.core.Log;
import app.render.TouchEvent;

import rs.lib.gl.util.DisplayUtil;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Container;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.MathUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;

public class Balloon extends LandscapeActor {
	public static String SYMBOL_ID = "YoBalloon";
	public static float SYMBOL_SCALE = 1f;
	/**
	 * The *_VECTOR constants and COOLEST_HEAT are multiplied by the view's vector scale in tick.
	 * Screen Y grows downward, so positive heat lifts the balloon against gravity.
	 */
	private static final float COOLEST_HEAT = 4;
	private static final float WARNING_SCREEN_ALTITUDE_VECTOR = 150;
	private static final int TOP_SCREEN_LIMIT_VECTOR = 200;
	private static float VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR = 20;
	private static float GRAVITY_A_VECTOR = 4.9f;
	private static float FIRE_PERIOD = 1000;
	/**
	 * Static and shared by every instance, so each balloon gets a distinct name suffix.
	 */
	private static long ourCounter;
	public boolean autoZFloat = false;
	public boolean autoHeatControl = false;
	public boolean fiestaLaunch = false;
	private BalloonsPart myHost;
	private float myLastTime;
	private float myFireLifeSec;
	/**
	 * World Z at which lighting was last computed; tick re-lights when the balloon drifts more
	 * than 100 away from it.
	 */
	private float myAirZ;
	/**
	 * NaN until the first autoZFloat tick asks the host for a target.
	 */
	private float myTargetZ;
	private float myYAcceleration = 0;
	/**
	 * Offset from the touch point to the balloon's screen position, in parent coordinates; null
	 * when no drag is active.
	 */
	private Point myDragStart;
	private float myHeatA = 0;
	private Point myIdentitySize = new Point();
	private Point myTempPoint = new Point();
	/**
	 * Scratch matrix reused first for the flash tint and then for the light transform.
	 */
	private float[] colorMatrix = ColorTransformUtil.create();

	/**
	 * The balloon's size is measured from the display object, and the initial vx and rotation come
	 * from the current wind before the first tick.
	 */
	public Balloon(BalloonsPart host, DisplayObject display) {
		super(host.getView(), display);
		myHost = host;
		myTargetZ = Float.NaN;
		name = "balloon_" + (++ourCounter);
		getContainer().getChildByName("fireFlash_mc").setVisible(false);
		setZOrderUpdateEnabled(true);
		setScale(myHost.getVectorScale());
		DisplayUtil.getSize(display, myTempPoint);
		setWidth(myTempPoint.getX());
		setHeight(myTempPoint.getY());
		myLastTime = System.currentTimeMillis();
		reflectWindSpeed();
		setInteractive(true);
	}
	
	@Override
	public boolean wantHitTest () {
		return true;
	}

	/**
	 * Builds a rectangle from the balloon's screen position to the global position of its local
	 * (width, height) corner. Each corner coordinate is raised to at least half the device touch
	 * size. If the point falls outside it, the superclass test decides.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		if (getHitRect() == null) {
			setHitRect(new Rectangle());
		}
		getHitRect().setX(getScreenX());
		getHitRect().setY(getScreenY());
		myTempPoint.setX(getWidth());
		myTempPoint.setY(getHeight());
		localToGlobal(myTempPoint);
		float globalRadius = 0.5f * DeviceProfile.touchSize;
		myTempPoint.setX(Math.max(globalRadius, myTempPoint.getX()));
		myTempPoint.setY(Math.max(globalRadius, myTempPoint.getY()));
		getHitRect().setWidth(myTempPoint.getX() - getHitRect().getX());
		getHitRect().setHeight(myTempPoint.getY() - getHitRect().getY());
		if(getHitRect().contains(x, y)) return true;

		return super.hitTest(x, y);
	}

	/**
	 * The body matrix is filled from the stage model at the balloon's depth and tinted before it
	 * is applied. colorMatrix is then overwritten with the "light" transform, so the tint must be
	 * concatenated before that reuse.
	 */
	private void updateLight() {
		myAirZ = getWorldZ();
		YoStageModel stageModel = getStageModel();
		Container container = getContainer();

		DisplayObject body = container.getChildByName("body_mc");
		DisplayObject sign = container.getChildByName("sign_mc");
		DisplayObject fire = container.getChildByName("fire_mc");
		DisplayObject fireGlow = container.getChildByName("fireGlow_mc");
		DisplayObject fireFlash = container.getChildByName("fireFlash_mc");

		fireFlash.setVisible(myFireLifeSec != 0);
		float[] bodyMatrix = body.requestColorTransform();
		landscapeView.getStageModel().findColorTransform(bodyMatrix, myAirZ);
		float flashAlpha = 0;
		if (myFireLifeSec != 0) {
			// The alpha is piecewise in t: it rises from 0 to 1 over [0, 0.2], holds at 0.8 up to
			// 0.4, and otherwise maps 0.8..1 to 1..0.
			float t = FIRE_PERIOD - myFireLifeSec;
			if (t <= 0.2) {
				flashAlpha = MathUtil.map(t, 0f, 0.2f, 0f, 1f);
			}
			else if (t <= 0.4) {
				flashAlpha = 0.8f;
			}
			else {
				flashAlpha = MathUtil.map(t, 0.8f, 1f, 1f, 0f);
			}
			float[] m = colorMatrix;
			ColorTransformUtil.INSTANCE.setTint(m, 0xf5be4b, 0.1f * flashAlpha);
			ColorTransformUtil.concat(bodyMatrix, m);
		}

		float[] m = colorMatrix;
		stageModel.findColorTransform(m, myAirZ, "light");
		float[] colorTransform = fireFlash.requestColorTransform();
		ColorTransformUtil.INSTANCE.copy(m, colorTransform);
		// Entry 3 of the copied light matrix is replaced by the flash alpha, so fireFlash's
		// transform differs from fire's only there.
		colorTransform[3] = flashAlpha;
		fireFlash.applyColorTransform();
		fire.setColorTransform(m);
		if (fireGlow != null) {
			fireGlow.setColorTransform(m);
		}
		body.applyColorTransform();
		// The sign shares the body's tinted matrix, so it darkens and flashes with the body.
		if (sign != null) sign.setColorTransform(bodyMatrix);
	}


	private void onStageModelChanged(Event e) {
		reflectWindSpeed();
		updateLight();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		landscapeView.getStageModel().onChange.add(onStageModelChange);
		onMotion.add(onMotionSignal);
		// Lights the balloon immediately rather than waiting for the next model change or tick.
		updateLight();
	}

	@Override
	protected void doStageRemoved() {
		// Removes the same listener instances that were added, before the superclass tears down
		// the view.
		landscapeView.getStageModel().onChange.remove(onStageModelChange);
		onMotion.remove(onMotionSignal);
		super.doStageRemoved();
	}

	private void dispatchMotion(Event e) {
		TouchEvent te = (TouchEvent)e;
		// Action types 0, 1 and 2 map to began, end and moved; any other type is ignored.
		te.consumed = false;
		switch(te.getActionType()) {
			case 0:onTouchBegan(te);break;
			case 1:onTouchEnd(te);break;
			case 2:onTouchMoved(te);break;
		}
	}



	private void onHorizontalOutScreen() {
		done();
	}
	
	private void onTouchBegan (TouchEvent e) {
		myTempPoint.setX(e.getX());
		myTempPoint.setY(e.getY());
		parent.globalToLocal(myTempPoint, myTempPoint);
		myDragStart = new Point(getScreenX() - myTempPoint.getX(), getScreenY() - myTempPoint.getY());
	}

	private void onTouchEnd (TouchEvent e) {
		myDragStart = null;
	}

	/**
	 * Y is clamped to the host bounds' bottom plus the balloon's scaled height, so it cannot be
	 * dragged more than its own height below the bottom.
	 */
	private void onTouchMoved (TouchEvent e) {
		if (myDragStart == null) return;
		myTempPoint.setX(e.getX());
		myTempPoint.setY(e.getY());
		parent.globalToLocal(myTempPoint, myTempPoint);
		setScreenX(myTempPoint.getX() + myDragStart.getX());
		float r = getHeight() * getDobScale();
		float screenY = myTempPoint.getY() + myDragStart.getY();
		float maxY = myHost.getBounds().getY() + myHost.getBounds().getHeight() + r;
		if (screenY > maxY) {
			screenY = maxY;
		}
		setScreenY(screenY);
	}

	private void onVerticalOutScreen() {
		if (parent == null) Log.error("parent is missing");

		done();
	}

	/**
	 * Wind below 2 in magnitude is forced to ±2, and zero becomes -2. vx = |w| + w², capped at 130
	 * × vector scale, carrying the wind's sign: w = 3 gives 12, and w = -5 gives -30. Tilt is
	 * w²/100 degrees, capped at 10: w = 20 gives 4°, and w = 40 gives 10°.
	 */
	private void reflectWindSpeed() {
		float windSpeed = getStageModel().getWindSpeed2d();
		if (Math.abs(windSpeed) < 2) {
			windSpeed = windSpeed > 0 ? 2 : -2;
		}
		vx = Math.abs(windSpeed) + 1 * windSpeed * windSpeed;
		float maxSpeed = landscapeView.getVectorScale() * 130;
		if (vx > maxSpeed) vx = maxSpeed;
		if (windSpeed < 0) vx = -vx;
		float r = windSpeed * windSpeed / 100;
		if (r > 10) r = 10;
		if (windSpeed < 0) r = -r;
		setRotation((float)(r * Math.PI / 180d));
	}

	@Override
	public void tick(long deltaTime) {
		super.tick(deltaTime);
		float dt = deltaTime / 1000f;
		float t = System.currentTimeMillis();
		float vectorScale = landscapeView.getVectorScale();
		myLastTime = t;

		if (autoZFloat) {
			if (Float.isNaN(myTargetZ)) {
				myTargetZ = myHost.randomiseTargetZ();
			}
			else {
				// vz steps by 5 per tick toward |vx|, independent of dt. Once Z passes the target,
				// a new target is drawn from the host.
				float targetVz = Math.abs(vx);
				if (vz < targetVz) {
					vz += 5;
				} else if (vz > targetVz) {
					vz -= 5;
				}

				if (getWorldZ() < myTargetZ) {
					setWorldZ(getWorldZ() + vz * dt);
					if (getWorldZ() > myTargetZ) {
						myTargetZ = myHost.randomiseTargetZ();
					}
				} else if (getWorldZ() > myTargetZ) {
					setWorldZ(getWorldZ() - vz * dt);
					if (getWorldZ() < myTargetZ) {
						myTargetZ = myHost.randomiseTargetZ();
					}
				}

				if (Math.abs(getWorldZ() - myAirZ) > 100) {
					myAirZ = getWorldZ();
					updateLight();
				}
			}
		}

		float dx = vx * dt * getZScale();
		setWorldX(getWorldX() + dx);
		Rectangle bounds = myHost.getBounds();
		// During a fiesta launch, acceleration is zero, so vy keeps whatever value it already has.
		if (fiestaLaunch) {
			myYAcceleration = 0;
		}
		else {
			// Near the top while rising, heat is set so that acceleration equals -vy/3.125. For
			// example, vy = -10 gives +3.2, which slows the climb.
			if (getScreenY() < TOP_SCREEN_LIMIT_VECTOR * vectorScale && vy < -0.1 * vectorScale) {
				myHeatA = vy / 3.125f + GRAVITY_A_VECTOR * vectorScale;
			}
			else {
				if (vy > 0.1 * vectorScale) {
					myHeatA += 0.1 * vectorScale * dt;
				}
				else if (vy < -1 * vectorScale) {
					myHeatA -= 0.1 * vectorScale * dt;
				}
				else if (myHeatA > COOLEST_HEAT){
					myHeatA -= 0.1 * vectorScale * dt;
				}
			}
			// When rising faster than 40 × scale, heat equals gravity, so net acceleration is zero
			// and the climb stops speeding up.
			if (vy < -40 * vectorScale) {
				myHeatA = GRAVITY_A_VECTOR * vectorScale;
			}
			if (vy > 0) {
				if (myHeatA < COOLEST_HEAT * vectorScale) {
					myHeatA = COOLEST_HEAT * vectorScale;
				}
			}
			// Within 150 × scale of the bottom, heat is at least 5 × scale, just above gravity's
			// 4.9 × scale, which gives a net lift of 0.1 × scale.
			if (bounds.getY() + bounds.getHeight() - getScreenY() < WARNING_SCREEN_ALTITUDE_VECTOR * vectorScale && vy > -1 * vectorScale) {
				if (myHeatA < 5 * vectorScale) {
					myHeatA = 5 * vectorScale;
				}
			}

			myYAcceleration = -myHeatA + GRAVITY_A_VECTOR * vectorScale;
		}

		vy += myYAcceleration * dt * getZScale();
		float dy = vy * dt;
		setWorldY(getWorldY() + dy);
		float balloonWidth = getWidth() * getDobScale();
		// Half the scaled width is used so the balloon is fully off-screen before exiting. Only
		// the edge it is moving toward is checked.
		if ((dx < 0 && getScreenX() + balloonWidth / 2 < bounds.getX()) || (dx > 0 && getScreenX() - balloonWidth / 2 > bounds.getX() + bounds.getWidth()))  {
			onHorizontalOutScreen();
		} else if (fiestaLaunch && getScreenY() < bounds.getY()) {
			onVerticalOutScreen();
		} else {
			// The fire's remaining life counts down in seconds, floors at zero, and relights the
			// balloon every tick while it burns.
			if (myFireLifeSec != 0) {
				myFireLifeSec -= dt;
				if (myFireLifeSec < 0) myFireLifeSec = 0;
				updateLight();
			}
		}
	}

	public void done() {
		dispose();
	}

	/**
	 * Listeners are held in fields so the exact instances can be removed in doStageRemoved.
	 */
	private EventListener onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			onStageModelChanged(e);
		}};

	private EventListener onMotionSignal =  new EventListener<Event>() {
		@Override
		public void onEvent (Event e) {
			dispatchMotion(e);
		}
	};
	
}
