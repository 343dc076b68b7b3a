/*
 * Builds and runs a seasonal parallax scene. doInit creates the view, a sky part and a land part,
 * then fills a season book on the land with the house, trees, animals, balloons, holiday props and
 * more. A wind model follows the content-play state and is disposed with the landscape, as is a
 * sound controller when the stage has a sound manager. The screenshot and video-capture hooks
 * clear the horse host and stage fixed horse and cow figures at positions scaled by the view's
 * vector scale. Two lightening bolts, tracked by a flag, are added for shot "10" on screens that
 * are not large, and removed on detach.
 */
package app.landscape.seasonal;

import lib.base.DeviceProfile;

import rs.lib.gl.animation.Track;
import rs.lib.mp.Range;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.util.DynamicWindModel;
import rs.lib.mp.task.LoadTask;

/**
 * this landscape displays seasonal content
 */
public final class SeasonalLandscape extends Landscape {
	/**
	 * Role codes handed to createHorsePart: the staging code uses 0 for the single horse and 1 for
	 * each figure it places under the cow role.
	 */
	private static final int HORSE_ROLE = 0;
	private static final int COW_ROLE = 1;
	/**
	 * Public parts that are assigned in doInit; they stay null until doInit has run.
	 */
	public HousePart house;
	public FlowerForegroundPart foreground;
	public BalloonsPart balloonsPart;

	/**
	 * Created in doInit; doContentPlay and doDispose throw a RuntimeException while it is still
	 * null, so neither may run before initialization.
	 */
	private DynamicWindModel windModel;
	/**
	 * Host for the walking figures; setupScreenshot and setupVideoCapture read its first walking
	 * area and replace its children, so both need doInit to have run first.
	 */
	private HorseHostPart horseHostPart;
	/**
	 * Stays null when the stage model has no sound manager, so every use checks for null first.
	 */
	private SoundController soundController;
	/**
	 * Set while both bolts are in the sky's lightening box.
	 */
	private boolean lighteningAdded = false;

	/**
	 * adds lightening once its assets are preloaded, then runs the callback
	 */
	private void runAfterLighteningPreload(Runnable callback) {
		// Needs doInit to have installed the sky part, otherwise this fails fast with
		// IllegalStateException.
		ClassicSkyPart skyPart = getView().skyPart;
		if (skyPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		LighteningBox lighteningBox = skyPart.getSkyView().lightening;
		// If the assets are already loaded, the bolts are added and the callback runs before this
		// method returns; otherwise both happen later, when the load task signals that it has
		// finished.
		if (lighteningBox.isPreloaded()) {
			addLightening();
			callback.run();
		}
		else {
			LoadTask loadTask = lighteningBox.preload();
			loadTask.onFinishSignal.add(new EventListener<Event>() {
				@Override
				public void onEvent(Event e) {
					// The listener removes itself first, so a later finish signal on the same task
					// cannot add bolts or run the callback a second time.
					loadTask.onFinishSignal.remove(this);
					addLightening();
					callback.run();
				}
			});
		}
	}

	private void addLightening() {
		// The flag makes repeated calls harmless: a second call, for example from a second "10"
		// screenshot, does not stack another pair of bolts.
		if (lighteningAdded) return;
		ClassicSkyPart skyPart = getView().skyPart;
		if (skyPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		ClassicSky skySprite = skyPart.getSkyView();
		LighteningBox lighteningBox = skySprite.lightening;
		// The offsets below are in vector units multiplied by vs, so the bolts keep their
		// placement across screen densities.
		float vs = getView().getVectorScale();
		{
			Lightening lightening = lighteningBox.createLightening(5);
			lighteningBox.addChild(lightening);
			// Centers the bolt on the sky's midline, then shifts it left by 180 vector units; with
			// vs 2, sky width 1000 and body width 100 this gives -360 + 500 - 50 = 90.
			float x = (-180) * vs + skySprite.getWidth() * .5f - (lightening.getBody().getWidth()) / 2;
			lightening.setX(x);
			float y = (-40) * vs;
			// extraLargeScreen is checked before largeScreen, so when both flags are set only the
			// -250 shift applies; with vs 2 on a large screen, y becomes -80 - 360 = -440.
			if (DeviceProfile.extraLargeScreen) {
				y = y + (-250) * vs;
			}
			else if (DeviceProfile.largeScreen) {
				y = y + (-180) * vs;
			}
			lightening.setY(y);
		}
		{
			Lightening lightening = lighteningBox.createLightening(2);
			lighteningBox.addChild(lightening);
			// The second bolt uses the same centering but shifts only 120 units left, and its base
			// y is +40 instead of -40, with the same screen-size lift.
			float x = (-120) * vs + skySprite.getWidth() * .5f - (lightening.getBody().getWidth()) / 2;
			lightening.setX(x);
			float y = 40 * vs;
			if (DeviceProfile.extraLargeScreen) {
				y = y + (-250) * vs;
			}
			else if (DeviceProfile.largeScreen) {
				y = y + (-180) * vs;
			}
			lightening.setY(y);
		}
		// The flag is set only after both bolts are in the box, so it never reports a half-built
		// pair.
		lighteningAdded = true;
	}

	private void removeLightening() {
		ClassicSkyPart skyPart = getView().skyPart;
		if (skyPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		// Clears every child of the lightening box, not only the two bolts, and resets the flag so
		// addLightening can rebuild them later.
		skyPart.getSkyView().lightening.removeChildren();
		lighteningAdded = false;
	}

	@Override
	protected void doContentPlay(boolean value) {
		// Requires doInit to have run: a null wind model throws RuntimeException. The sound
		// controller is absent when the stage model has no sound manager.
		super.doContentPlay(value);
		DynamicWindModel wind = windModel;
		if (wind == null) {
			throw new RuntimeException("windModel is null");
		}
		wind.setPlay(value);
		SoundController sc = soundController;
		if (sc != null) {
			sc.setPlay(value);
		}
	}

	@Override
	protected void doDetach() {
		// The bolts are taken out before the base detach runs; resetting the flag lets a later
		// screenshot add them again.
		if (lighteningAdded) {
			removeLightening();
		}
		super.doDetach();
	}

	@Override
	protected void doDispose() {
		// Like doContentPlay, this throws if doInit never ran; the wind model and sound controller
		// are released before the base class disposes the rest.
		DynamicWindModel wind = windModel;
		if (wind == null) {
			throw new RuntimeException("windModel is null");
		}
		wind.dispose();
		SoundController sc = soundController;
		if (sc != null) {
			sc.dispose();
		}
		super.doDispose();
	}

	@Override
	protected void doInit() {
		// initialization of landscape is done in this call
		LandscapeView view = new LandscapeView(this);
		// The land sits at parallax distance 500, the same value used by several parts below: the
		// single tree, ground cover, horses, snowman and pumpkin.
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(500);

		// The view must be set before anything calls getView, such as the balloons' ground-level
		// calculation below.
		setView(view);
		ClassicSkyPart skyPart = new ClassicSkyPart("sky");
		view.addSkyPart(skyPart);
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		// Apart from the flower foreground, every scene part below is added to the season book
		// rather than directly to the land.
		land.add(seasonBook);
		windModel = new DynamicWindModel();
		DynamicWindModel wind = windModel;
		if (wind == null) {
			throw new RuntimeException("windModel is null");
		}
		wind.setStageModel(getStageModel());
		wind = windModel;
		if (wind == null) {
			throw new RuntimeException("windModel is null");
		}
		// Starts the wind in whatever play state the landscape already has, rather than waiting
		// for the next doContentPlay.
		wind.setPlay(myIsContentPlay);
		BalloonsPart newBalloonsPart = new BalloonsPart("balloons", "trees_mc");
		balloonsPart = newBalloonsPart;
		if (balloonsPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		// Ground level is 855 vector units scaled to pixels; with vs 2 the balloons use 1710.
		newBalloonsPart.setGroundLevel(855 * getView().getVectorScale());
		BalloonsPart balloons = balloonsPart;
		if (balloons == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		seasonBook.add(balloons);
		seasonBook.add(new ScenePartSeasonHouse());
		SingleTreePart singleTree = new SingleTreePart("singleTreeContainer_mc");
		singleTree.setParallaxDistance(500);
		seasonBook.add(singleTree);
		HousePart newHouse = new HousePart("house_mc");
		house = newHouse;
		if (newHouse == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		newHouse.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
		HousePart housePart = house;
		if (housePart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		seasonBook.add(housePart);
		StaticObjectPart treesPart = new StaticObjectPart("trees_mc", HousePart.DEFAULT_PARALLAX_DISTANCE);
		treesPart.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
		// The trees, and the ground cover below, are flagged to show snow in winter; the distant
		// fence is not.
		treesPart.snowInWinter = true;
		seasonBook.add(treesPart);
		StaticObjectPart distantFence = new StaticObjectPart("distantFence_mc", HousePart.DEFAULT_PARALLAX_DISTANCE);
		distantFence.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
		seasonBook.add(distantFence);
		AirCoveredPart groundCover = new AirCoveredPart("ground_mc", 50, 1000);
		groundCover.setDistance(5000.0f);
		groundCover.setParallaxDistance(500.0f);
		seasonBook.add(groundCover);
		groundCover.snowInWinter = true;
		HorseHostPart newHorseHostPart = new HorseHostPart("horses");
		horseHostPart = newHorseHostPart;
		if (horseHostPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		newHorseHostPart.setDistance(500.0f);
		LandscapePart horses = horseHostPart;
		if (horses == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		horses.setParallaxDistance(500.0f);
		HorseHostPart hostPart = horseHostPart;
		if (hostPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		seasonBook.add(hostPart);
		NewyearTreePart newyearTree = new NewyearTreePart(HousePart.DEFAULT_PARALLAX_DISTANCE, "newyearTree", null);
		newyearTree.vectorX = (630);
		newyearTree.vectorY = (910);
		newyearTree.scale = (1.3f);
		newyearTree.setParallaxDistance(700);
		seasonBook.add(newyearTree);
		FlowerForegroundPart flowerForegroundPart = new FlowerForegroundPart("foreground");
		foreground = flowerForegroundPart;
		if (foreground == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		// Foreground assets are loaded from a burdocks folder under the stage model's clip
		// directory.
		flowerForegroundPart.assetsDir = (getStageModel().clipDir + "/stage/foreground/burdocks");
		FlowerForegroundPart foregroundPart = foreground;
		if (foregroundPart == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		foregroundPart.setParallaxDistance(300);
		FlowerForegroundPart landForeground = foreground;
		if (landForeground == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		land.add(landForeground);
		BirdsPart birdsPart = new BirdsPart(300.0f, "birds", "trees_mc");
		birdsPart.birdType = ("crow");
		birdsPart.setVectorHeight(125.0f);
		seasonBook.add(birdsPart);
		SnowmanPart snowmanPart = new SnowmanPart("snowman");
		snowmanPart.vectorX = (330.0f);
		snowmanPart.vectorY = (930.0f);
		seasonBook.add(snowmanPart);
		snowmanPart.setParallaxDistance(500.0f);
		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new Range(550, 750);
		airplanesPart.distanceRange = new Range(1200, 2000);
		seasonBook.add(airplanesPart);
		GarlandPart garlandPart = new GarlandPart("garland_mc");
		garlandPart.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
		seasonBook.add(garlandPart);
		HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(1000.0f);
		pumpkinPart.setParallaxDistance(500.0f);
		pumpkinPart.x = (340.0f);
		pumpkinPart.y = (930.0f);
		pumpkinPart.scaleRadiusPercent = (0.1f);
		pumpkinPart.identityScale = (0.75f);
		seasonBook.add(pumpkinPart);
		EggHuntModel eggHuntModel = getStageModel().eggHuntModel;
		// The egg-hunt flag is read only once, here; enabling it after init adds no part anywhere
		// in this code.
		if (eggHuntModel.isEnabled()) {
			seasonBook.add(new EggHuntPart());
		}
		// sound is only set up when a sound manager is available
		if (getStageModel().soundManager != null) {
			// init sound controller
			YoStageModel stageModel = getStageModel();
			DynamicWindModel windModel = this.windModel;
			if (windModel == null) {
				throw new RuntimeException("windModel is null");
			}
			// The sound controller gets the same wind model instance that doContentPlay and
			// doDispose drive.
			SoundController newSoundController = new SoundController(stageModel, windModel);
			soundController = newSoundController;
			if (soundController == null) {
				throw new IllegalStateException("Required value was null.".toString());
			}
			// Play state is synced before start, so the controller begins in the landscape's
			// current state.
			newSoundController.setPlay(myIsContentPlay);
			SoundController controller = soundController;
			if (controller == null) {
				throw new IllegalStateException("Required value was null.".toString());
			}
			controller.start();
		}
	}

	@Override
	public void setupScreenshot(String shotId, Runnable callback) {
		// The first walking area is read before the host's content is cleared, and every staged
		// figure is created in that area, so the host needs at least one area.
		WalkingHorsesPart grazerHost = horseHostPart;
		if (grazerHost == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		HorseWalkingArea area = (HorseWalkingArea) grazerHost.areas.get(0);
		grazerHost = horseHostPart;
		if (grazerHost == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		// Removes the figures currently shown, so only the staged ones appear in the shot.
		grazerHost.getContentContainer().removeChildren();
		// World coordinates below are vector units times vs; for example, 82.089554 with vs 2 puts
		// the horse at about 164.18.
		float vs = getView().getVectorScale();
		WalkingHorsePart part;
		Horse horse;
		// Large screens get their own layouts for shots "0" and "1"; any other id just runs the
		// callback over an empty horse host.
		if (DeviceProfile.largeScreen) {
			if ("0".equals(shotId)) {
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(HORSE_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				// Selecting the head-down walk track and then stopping it leaves the horse holding
				// that pose instead of walking.
				Track horseTrack = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
				horseTrack.stop();
				horse.setWorldX(82.089554f * vs);
				horse.setWorldY(860.44775f * vs);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				Track cowTrack = horse.getTrackStack().selectTrackByName("start_walk_left");
				// Sets the cow's walk clip to frame 11 rather than its first frame.
				cowTrack.getClip().setFrame(11);
				horse.setDirection(1);
				horse.setWorldX(820.8955f * vs);
				horse.setWorldY(860.44775f * vs);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				horse.getTrackStack().selectTrackByName("graze_left");
				horse.setDirection(1);
				horse.setWorldX(671.6418f * vs);
				horse.setWorldY(895.52234f * vs);
				// Scaling multiplies the figure's current scale, so this grazing cow ends up 1.5
				// times the size it was created with.
				horse.setScale(horse.getScale() * 1.5f);
			}
			else if ("1".equals(shotId)) {
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(HORSE_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				Track horseTrack = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
				horseTrack.stop();
				horse.setWorldX(320.8955f * vs);
				horse.setWorldY(869.40295f * vs);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				horse.getTrackStack().selectTrackByName("graze_left");
				horse.setWorldX(82.089554f * vs);
				horse.setWorldY(873.1343f * vs);
				horse.setScale(horse.getScale() * 1.3f);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				horse.getTrackStack().selectTrackByName("graze_left");
				horse.setDirection(1);
				horse.setWorldX(783.5821f * vs);
				horse.setWorldY(860.44775f * vs);
			}
			// On large screens the callback always runs synchronously after staging, and shot "10"
			// gets no lightening here.
			callback.run();
		}
		else {
			// Screens that are not large use different positions and scales, with the cows at 0.9
			// and 1.1 times their created size.
			if ("0".equals(shotId)) {
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(HORSE_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				Track horseTrack = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
				horseTrack.stop();
				horse.setWorldX(253.73134f * vs);
				horse.setWorldY(865.67163f * vs);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				Track cowTrack = horse.getTrackStack().selectTrackByName("start_walk_left");
				cowTrack.getClip().setFrame(11);
				horse.setDirection(1);
				horse.setWorldX(708.9552f * vs);
				horse.setWorldY(860.44775f * vs);
				horse.setScale(horse.getScale() * 0.9f);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				horse.getTrackStack().selectTrackByName("graze_left");
				horse.setDirection(1);
				horse.setWorldX(634.32837f * vs);
				horse.setWorldY(880.597f * vs);
				horse.setScale(horse.getScale() * 1.1f);
			}
			else if ("1".equals(shotId)) {
				// This layout matches shot "0" except for the horse's position and the last cow's
				// direction value of 2.
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(HORSE_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				Track horseTrack = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
				horseTrack.stop();
				horse.setWorldX(320.8955f * vs);
				horse.setWorldY(869.40295f * vs);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				Track cowTrack = horse.getTrackStack().selectTrackByName("start_walk_left");
				cowTrack.getClip().setFrame(11);
				horse.setDirection(1);
				horse.setWorldX(708.9552f * vs);
				horse.setWorldY(860.44775f * vs);
				horse.setScale(horse.getScale() * 0.9f);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				part = horseHostPart.createHorsePart(COW_ROLE, area);
				horseHostPart = this.horseHostPart;
				if (horseHostPart == null) {
					throw new IllegalStateException("Required value was null.".toString());
				}
				horseHostPart.add(part);
				horse = part.getHorse();
				horse.getTrackStack().selectTrackByName("graze_left");
				horse.setDirection(2);
				horse.setWorldX(634.32837f * vs);
				horse.setWorldY(880.597f * vs);
				horse.setScale(horse.getScale() * 1.1f);
			}
			// Checked separately from "0" and "1": shot "10" stages no figures, so it shows an
			// empty horse host with the two lightening bolts, and the callback waits for their
			// assets.
			if ("10".equals(shotId)) {
				runAfterLighteningPreload(callback);
			}
			else {
				// Every other id, including "0" and "1", completes at once.
				callback.run();
			}
		}

	}

	@Override
	public void setupVideoCapture(String trackId) {
		// Stages the horse and first cow from the first large-screen screenshot layout, at the
		// same positions but without the grazing cow.
		WalkingHorsesPart part = horseHostPart;
		if (part == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		HorseWalkingArea area = (HorseWalkingArea) part.areas.get(0);
		part = horseHostPart;
		if (part == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		// Empties the host before staging, so earlier figures do not appear in the capture.
		part.removeAll();
		part = horseHostPart;
		if (part == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		WalkingHorsePart horsePart = part.createHorsePart(HORSE_ROLE, area);
		part = horseHostPart;
		if (part == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		part.add(horsePart);
		Horse horse = horsePart.getHorse();
		Track horseTrack = horse.getTrackStack().selectTrackByName("start_walk_head_down_left");
		horseTrack.stop();
		float vs = getView().getVectorScale();
		horse.setWorldX(82.089554f * vs);
		horse.setWorldY(860.44775f * vs);
		// browse is called on each part only after its figure has been posed and placed.
		horsePart.browse();

		part = horseHostPart;
		if (part == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		horsePart = part.createHorsePart(COW_ROLE, area);
		part = horseHostPart;
		if (part == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		part.add(horsePart);
		horse = horsePart.getHorse();
		Track cowTrack = horse.getTrackStack().selectTrackByName("start_walk_left");
		cowTrack.getClip().setFrame(11);
		horse.setDirection(1);
		horse.setWorldX(820.8955f * vs);
		horse.setWorldY(860.44775f * vs);
		horsePart.browse();
	}
}
