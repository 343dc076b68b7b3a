package landscape.village;

import kotlin.jvm.internal.Intrinsics;

import app.core.stage.landscape.seasonal.SeasonalConstants;

import rs.lib.mp.Range;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.model.location.climate.SeasonRegistry;

public final class VillageLandscape extends Landscape {
	public BalloonsPart balloonsPart;
	public FlowerForegroundPart foregroundPart;
	private DynamicWindModel windModel;

	@Override
    protected void doContentPlay(boolean value) {
        super.doContentPlay(value);
		DynamicWindModel dynamicWindModel = this.windModel;
		if (dynamicWindModel != null) {
			dynamicWindModel.setPlay(value);
		} else {
			Intrinsics.r("windModel");
			throw null;
		}
    }

	@Override
	protected void doDispose() {
		DynamicWindModel dynamicWindModel = this.windModel;
		if (dynamicWindModel != null) {
			dynamicWindModel.dispose();
			super.doDispose();
		} else {
			Intrinsics.r("windModel");
			throw null;
		}
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1.0f);
		view.setParallaxDistanceToLand(500.0f);
		setView(view);
		ClassicSkyPart sky = new ClassicSkyPart("sky");
		view.addSkyPart(sky);
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		// The season book and the foreground share the default season id, so both start in the
		// same season.
		seasonBook.debugSeasonId = SeasonRegistry.defaultSeasonId;
		land.add(seasonBook);

		// The wind model starts in the current play state, so a landscape created while paused
		// stays still.
		DynamicWindModel dynamicWindModel = new DynamicWindModel();
		this.windModel = dynamicWindModel;
		if (dynamicWindModel != null) {
			dynamicWindModel.setStageModel(getStageModel());
			DynamicWindModel dynamicWindModel2 = this.windModel;
			if (dynamicWindModel2 != null) {
				dynamicWindModel2.setPlay(myIsContentPlay);
				BalloonsPart balloonsPart = new BalloonsPart("balloons", "trees");
				this.balloonsPart = balloonsPart;
				if (balloonsPart != null) {
					// Ground level is given in vector units and scaled by the view, for example
					// 672 at a scale of 2 puts balloons at 1344.
					balloonsPart.setGroundLevel(672 * getView().getVectorScale());
					BalloonsPart balloonsPart2 = this.balloonsPart;
					if (balloonsPart2 != null) {
						seasonBook.add(balloonsPart2);
						// The distant hills are added early in the season book, ahead of the near
						// objects.
						DistantHillsPart distantHillsPart = new DistantHillsPart();
						seasonBook.add(distantHillsPart);
						LandscapePart tree = new StaticObjectPart("tree", 500.0f);
						tree.setParallaxDistance(500.0f);
						seasonBook.add(tree);
						LandscapePart house = new StaticObjectPart("house", SeasonalConstants.defaultDistance);
						house.setParallaxDistance(500.0f);
						seasonBook.add(house);
						StaticObjectPart trees = new StaticObjectPart("trees", SeasonalConstants.defaultDistance);
						trees.setParallaxDistance(SeasonalConstants.defaultDistance);
						trees.snowInWinter = true;
						seasonBook.add(trees);
						LandscapePart fenceFront = new StaticObjectPart("fenceFront", SeasonalConstants.defaultDistance);
						fenceFront.setParallaxDistance(500.0f);
						seasonBook.add(fenceFront);
						LandscapePart fenceBack = new StaticObjectPart("fenceBack", SeasonalConstants.defaultDistance);
						fenceBack.setParallaxDistance(500.0f);
						seasonBook.add(fenceBack);
						// The ground has its own distance of 5000 but parallax 500, so it moves
						// with the near layer.
						AirCoveredPart ground = new AirCoveredPart("ground", 50.0f, 1000.0f);
						ground.setDistance(5000.0f);
						ground.setParallaxDistance(500.0f);
						seasonBook.add(ground);
						ground.snowInWinter = true;
						LandscapePart pondTop = new StaticObjectPart("pondTop", SeasonalConstants.defaultDistance);
						pondTop.setParallaxDistance(500.0f);
						seasonBook.add(pondTop);
						LandscapePart pondTopReflection = new StaticObjectPart("pondTopReflection", SeasonalConstants.defaultDistance);
						pondTopReflection.setParallaxDistance(500.0f);
						seasonBook.add(pondTopReflection);
						LandscapePart pondBottom = new StaticObjectPart("pondBottom", SeasonalConstants.defaultDistance);
						pondBottom.setParallaxDistance(500.0f);
						seasonBook.add(pondBottom);

						StaticObjectPart water = new StaticObjectPart("water", SeasonalConstants.defaultDistance);
						water.setParallaxDistance(500.0f);
						seasonBook.add(water);
						water.snowInWinter = true;

						// The foreground is added to the land rather than the season book, and
						// uses parallax 300, nearer than the 500 layer.
						this.foregroundPart = new FlowerForegroundPart("foreground");
						FlowerForegroundPart flowerForegroundPart = this.foregroundPart;
						if (flowerForegroundPart != null) {
							// This shift of -160 moves the burdock foreground down in vector
							// units.
							flowerForegroundPart.vectorVerticalShift = -160.0f;
							FlowerForegroundPart flowerForegroundPart2 = this.foregroundPart;
							if (flowerForegroundPart2 != null) {
								flowerForegroundPart2.assetsDir = getStageModel().clipDir + "/stage/foreground/burdocks";
								FlowerForegroundPart flowerForegroundPart3 = this.foregroundPart;
								if (flowerForegroundPart3 != null) {
									flowerForegroundPart3.setParallaxDistance(300.0f);
									FlowerForegroundPart flowerForegroundPart4 = this.foregroundPart;
									if (flowerForegroundPart4 != null) {
										flowerForegroundPart4.debugSeasonId = SeasonRegistry.defaultSeasonId;
										FlowerForegroundPart flowerForegroundPart5 = this.foregroundPart;
										if (flowerForegroundPart5 != null) {
											land.add(flowerForegroundPart5);

											BirdsPart birds = new BirdsPart(300.0f, "birds", "trees");
											birds.birdType = "crow";
											birds.setVectorHeight(125.0f);
											seasonBook.add(birds);

											AirplanesPart airplaneFront = new AirplanesPart();
											// Airplanes fly between y 500 and 628 and at distances
											// 1200 to 2000, behind the near layer.
											airplaneFront.yRange = new Range(500.0f, 628.0f);
											airplaneFront.distanceRange = new Range(1200.0f, 2000.0f);
											seasonBook.add(airplaneFront);

											LandscapePart fisherman = new StaticObjectPart("fisherman", SeasonalConstants.defaultDistance);
											fisherman.setParallaxDistance(500.0f);
											seasonBook.add(fisherman);

											LandscapePart dog = new StaticObjectPart("dog", SeasonalConstants.defaultDistance);
											dog.setParallaxDistance(500.0f);
											seasonBook.add(dog);
											return;
										}
										Intrinsics.r("foreground");
										throw null;
									}
									Intrinsics.r("foreground");
									throw null;
								}
								Intrinsics.r("foreground");
								throw null;
							}
							Intrinsics.r("foreground");
							throw null;
						}
						Intrinsics.r("foreground");
						throw null;
					}
					Intrinsics.r("balloonsPart");
					throw null;
				}
				Intrinsics.r("balloonsPart");
				throw null;
			}
			Intrinsics.r("windModel");
			throw null;
		}
		Intrinsics.r("windModel");
		throw null;
	}
}
