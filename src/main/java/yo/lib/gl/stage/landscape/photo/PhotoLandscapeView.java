/*
 * A photo-based landscape view with a classic sky, a photo land holding balloons, and an optional
 * parallax rotation driven by the stage ticker. doAttach subscribes to stage model changes and
 * evaluates the animation state; doDetach removes both the model and ticker listeners. Static
 * helpers map a landscape URL and file name, through its short id, to a download URL and a local
 * folder. Land point alpha is read from the photo land's mask bitmap.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import java.io.File;

import landscape.url.LandscapeUrls;

import app.core.Log;
import lib.android.download.FileDownloadTask;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Range;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSkyPart;

public class PhotoLandscapeView extends LandscapeView {
	/**
	 * Taken from the landscape info id in the constructor; the instance createFileDownloadTask
	 * uses it as the landscape URL.
	 */
	private String myLandscapeUrl;
	private boolean myIsDebugParallaxAnimation;
	/**
	 * NaN means no debug speed override.
	 */
	private float myDebugParallaxSpeedRps = Float.NaN;
	private EventListener<Event> onStageModelChange = event -> handleStageModelChange(event);

	/**
	 * ticker listener which advances the parallax rotation on ticks
	 */
	private EventListener<Event> tick = new EventListener<Event>() {
		// Delta time is clamped to at most 40 ms, so the angle advances by at most 14.4 degrees
		// per rotation per second each tick; at 0.1 rps that is 1.44 degrees.
		@Override
		public void onEvent(Event e) {
			long dt = getYostage().getModel().ticker.deltaMs;
			if (dt > 40) dt = 40;
			float rotationAngleDelta = (float) dt / 1000f * 360f * myParallaxSpeedRps;
			myParallaxRotationAngle += rotationAngleDelta;
			double angle = myParallaxRotationAngle;
			// The angle in degrees is converted to radians, and its cosine and sine form a unit
			// vector for setParallaxRotation; for example, 90 degrees gives about (0, 1).
			float cosine = (float) Math.cos(angle * Math.PI / 180);
			float sine = (float) Math.sin(angle * Math.PI / 180);
			setParallaxRotation(cosine, sine);
		}
	};
	/**
	 * Accumulated rotation in degrees, advanced only by the tick listener.
	 */
	private float myParallaxRotationAngle = 0;
	/**
	 * Rotations per second, chosen in updateParallaxAnimation whenever the animation is on.
	 */
	private float myParallaxSpeedRps;
	
	public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo viewInfo) {
		super(landscape, viewInfo);
		// The view drives its own parallax animation, and the sky and land both sit at parallax
		// distance 1000, matching the distance to the land.
		setLandParallaxRadiusVector(0, 0);
		setReadyToTransform(false);
		setOwnParallaxAnimation(true);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);

		ClassicSkyPart sky = new ClassicSkyPart("sky");
		sky.setParallaxDistance(1000);
		addSkyPart(sky);

		PhotoLand land = new PhotoLand("land");
		land.setParallaxDistance(1000);
		addLandPart(land);

		BalloonsPart balloons = new BalloonsPart("balloons", "#first");
		// Balloons are limited to depths 300 to 800, nearer than the land's distance of 1000.
		balloons.zRange = new Range(300, 800);
		land.add(balloons);

		myLandscapeUrl = landscape.info.getId();
	}

	private void handleStageModelChange(Event e) {
		YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
		// Only changes that set animatePhotoLandscapes cause the animation state to be evaluated
		// again.
		if (delta.animatePhotoLandscapes) {
			updateParallaxAnimation();
		}
	}

	@Override
	protected void doAttach() {
		// the display object gets the name of this view
		((DisplayObject) dob).name = name;
		getYostage().getModel().onChange.add(onStageModelChange);
		// Evaluated immediately on attach so the animation matches the current model without
		// waiting for a change event.
		updateParallaxAnimation();
		PhotoLandscape landscape = (PhotoLandscape)getLandscape();
		if (landscape == null) {
			ErrorReporter.setString("parent", "" + this.parent);
			throw new IllegalStateException("landscape is null");
		}
		if (landscape.isDisposed()) Log.warn("landscape is already disposed");
	}

	/**
	 * The animation runs only with own animation on, the model allowing photo animation and stage
	 * parallax enabled, plus either manifest parallax info or debug mode with a parallax texture.
	 * Speed takes the default first, then the manifest value, then any debug override. The tick
	 * listener is added at most once, and turning the animation off resets the rotation to (0, 0)
	 * only if the listener was subscribed.
	 */
	private void updateParallaxAnimation() {
		ParallaxInfo parallaxInfo;
		YoStage yoStage = getYostage();
		LandscapeViewManifest viewManifest = getLandscape().info.getManifest().getDefaultView();
		parallaxInfo = viewManifest.getParallaxInfo();
		YoStageModel model = yoStage.getModel();
		boolean isOn = isOwnParallaxAnimation()
				&& model.toAnimatePhotoLanscapes()
				&& yoStage.isParallaxEnabled()
				&& (parallaxInfo != null || myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture());

		Signal<Event> ticker = yoStage.getModel().ticker.onTick;

		getPhotoLand().setParallaxEnabled(isOn);
		if (isOn) {
			myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
			if (parallaxInfo != null) myParallaxSpeedRps = parallaxInfo.getSpeedRps();
			if (!Float.isNaN(myDebugParallaxSpeedRps)) myParallaxSpeedRps = myDebugParallaxSpeedRps;

			if (!ticker.has(tick)) ticker.add(tick);
		} else {
			if (ticker.has(tick)) {
				ticker.remove(tick);
				setParallaxRotation(0, 0);
			}
		}
	}

	@Override
	protected void doDetach() {
		YoStage yoStage = getYostage();
		
		yoStage.getModel().onChange.remove(onStageModelChange);
		
		// Removes the tick listener only if it is subscribed, since detach can happen while the
		// animation is off.
		if (yoStage.getModel().ticker.onTick.has(tick)) {
			yoStage.getModel().ticker.onTick.remove(tick);
		}
	}
	
	public PhotoLand getPhotoLand() {
		return (PhotoLand)land;
	}
	
	public static FileDownloadTask createFileDownloadTask(String landscapeUrl, String localName) {
		String url = createFileDownloadUri(landscapeUrl, localName);
		File dir = getLandscapeDirForRemoteLandscape(landscapeUrl);
		FileDownloadTask task = new FileDownloadTask(url, dir);
		return task;
	}

	/**
	 * A non-null view id is prefixed to the name; view id v and name land.png give v_land.png.
	 */
	public FileDownloadTask createFileDownloadTask(String localName) {
		String viewId = getInfo().getId();
		if (viewId != null) {
			localName = viewId + "_" + localName;
		}
		return createFileDownloadTask(myLandscapeUrl, localName);
	}
	
	/**
	 * The short id, the second path segment of the landscape URL, selects the remote folder.
	 */
	public static String createFileDownloadUri(String landscapeUrl, String localName) {
		String shortId = PhotoLandscape.parseShortId(landscapeUrl);
		String result = LandscapeUrls.getFileUrl(shortId, localName);
		return result;
	}

	public static File getLandscapeDirForRemoteLandscape(String landscapeUrl) {
		String shortId = PhotoLandscape.parseShortId(landscapeUrl);
		File result = new File(LandscapeUrls.getLocalLandscapePath(shortId));
		return result;
	}
	
	@Override
	protected float doGetLandPointAlpha(float x, float y) {

		// Returns 0 when the mask or sprite is missing. Otherwise the global point is converted to
		// sprite-local coordinates and truncated to pixel indices. The result inverts the mask's
		// alpha channel: 255 gives 0, 51 gives 0.8 and 0 gives 1.
		PhotoLand land = (PhotoLand)this.land;
		DisplayObject sprite = land.getPhotoSprite();
		Bitmap maskBitmap = land.getMaskBitmap8();
		if (maskBitmap == null) return 0;
		if (sprite == null) return 0;
		

		tempPoint.set(x, y);
		sprite.globalToLocal(tempPoint, tempPoint);
		
		int px = (int)tempPoint.getX();
		int py = (int)tempPoint.getY();
		int pixel = getPixel(maskBitmap, px, py);
		
		// pixel is 0xAARRGGBB, the alpha channel is used below
		int value = (pixel >> 24) & 0xff;
		float alpha = 1f - (float)value / 255f;
		
		return alpha;
	}

	private int getPixel(Bitmap maskBitmap, int px, int py) {
		if (px < 0 || px >= maskBitmap.getWidth() || py >= maskBitmap.getHeight()) {
			py = 0;
		} else if (py < 0) py = -1;
		else py = maskBitmap.getPixel(px, py);
		return py;
	}

	public void setDebugParallaxAnimation(boolean isOn) {
		// Nothing happens if the value is unchanged; otherwise the animation state is evaluated
		// again.
		if (myIsDebugParallaxAnimation == isOn) return;
		myIsDebugParallaxAnimation = isOn;
		updateParallaxAnimation();
	}

	public void setDebugParallaxSpeed(float speedRps) {
		// Passing NaN clears the override, because updateParallaxAnimation ignores a NaN debug
		// speed.
		if (myDebugParallaxSpeedRps == speedRps) return;
		myDebugParallaxSpeedRps = speedRps;
		updateParallaxAnimation();
	}
}
