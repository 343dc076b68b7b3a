/*
 * Drives the station landscape's town by dispatching ticks straight to the stage model's frame
 * ticker, to check trains, walking men, goods-van loads and the actors preload. Setup installs a
 * media-info provider that records every sound source opened, launches the London home with the
 * station landscape, and takes the town from the land's children. The helpers share this state:
 * actors walks the town display's layers for a class, train takes the first Train found, tap
 * counts the sounds a tap opens, and setTime fixes the moment at a UTC hour on one fixed date.
 */
package yo.lib.gl.town;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.core.landscape.builtin.NativeLandscapeId;
import rs.lib.gl.sprite.GlSpriteTreeLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import rs.lib.mp.display.Container;
import yo.lib.gl.stage.landscape.LandscapeView;
import app.render.RecordingGLES20;
import app.render.TouchEvent;
import rs.lib.mp.DirectionUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.FrameTicker;
import yo.app.AppRenderer;
import yo.lib.gl.effects.smoke.TrainSmoke;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.MenDensityController;
import yo.lib.gl.town.train.Carriage;
import yo.lib.gl.town.train.DieselLocomotive;
import yo.lib.gl.town.train.GoodsVan;
import yo.lib.gl.town.train.Locomotive;
import yo.lib.gl.town.train.PassengerTrain;
import yo.lib.gl.town.train.SteamerLocomotive;
import yo.lib.gl.town.train.Train;
import yo.lib.gl.town.train.Van;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class TownPartTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private YoStage yoStage;
    private TownPart town;
    /** The sounds found in the assets, each handed to a player. */
    private final List<Object> opened = new ArrayList<>();

    @Before
    public void openTheStation() throws Exception {
        // the players play any sound file
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        AppRenderer renderer = StageTesting.launch(StageTesting.londonHome(NativeLandscapeId.STATION));
        yoStage = renderer.getYoStage();
        StageTesting.drawUntil(renderer, () -> yoStage.getLandscape() != null);
        // The town is taken as the child at index 1 of the land; the cast fails if that child is
        // another kind.
        town = (TownPart) yoStage.getLandscape().getLand().children.get(1);
    }

    @Test
    public void passengerAndGoodsTrainsCrossTheViewWithTheirLocomotivesSmokeHeadlightAndSounds() throws Exception {
        // The engine field is private, so reflection opens it to check that the engine player
        // loops.
        Field engine = Locomotive.class.getDeclaredField("engine");
        engine.setAccessible(true);
        // Only the first train runs at 23:00, which gives the dark case for the headlight; from n
        // == 1 on it is noon.
        setTime(23, 0);
        Set<Class<?>> locomotives = new HashSet<>();
        boolean boosted = false;
        // After at least two trains, the loop ends once both locomotive classes have been seen and
        // one boost has been observed, or after 60 trains at most. Trains alternate: even n is a
        // passenger train and odd n a goods train.
        for (int n = 0; n < 60 && (n < 2 || locomotives.size() < 2 || !boosted); n++) {
            if (n == 1) {
                setTime(12, 0);
            }
            tickUntil(() -> train() != null);
            Train train = train();
            List<Van> vans = train.getVans();
            Van loco = vans.get(0);
            locomotives.add(loco.getClass());
            // For example, n = 0 must be a PassengerTrain and n = 1 must not.
            assertEquals(n % 2 == 0, train instanceof PassengerTrain);
            Class<?> vanClass = train instanceof PassengerTrain ? Carriage.class : GoodsVan.class;
            assertTrue(vans.size() >= 4);
            for (Van van : vans.subList(1, vans.size())) {
                assertEquals(vanClass, van.getClass());
            }
            // the headlight shows only in the dark
            DisplayObject headlight = loco.getContainer().getChildByName("head_light");
            // n == 0 is the only train at night, so it is the only one whose headlight is visible.
            assertEquals(n == 0, headlight.isVisible());
            List<TrainSmoke> smokes = new ArrayList<>();
            for (DisplayObject d : loco.getContainer().getChildren()) {
                if (d instanceof TrainSmoke) smokes.add((TrainSmoke) d);
            }
            // A steam locomotive carries two TrainSmoke children: index 1 is the smoke and index 0
            // is the steam. A diesel carries none.
            assertEquals(loco instanceof SteamerLocomotive ? 2 : 0, smokes.size());
            if (loco instanceof SteamerLocomotive) {
                // the smoke puffs from the start, the steam (behind it) only with the boost
                assertTrue(!((Container) smokes.get(1).resolvePuffContainer()).getChildren().isEmpty());
                assertFalse(smokes.get(0).getGenerating());
            } else {
                assertTrue(loco instanceof DieselLocomotive);
            }
            // the engine loops on stage; a tap on the locomotive blows its horn, on a carriage applauds or cries out
            assertTrue(((MediaPlayer) engine.get(loco)).isLooping());
            // Tapping the locomotive opens exactly one sound. Tapping the first van behind it
            // opens one sound for a passenger carriage and none for a goods van.
            assertEquals(1, tap(loco));
            assertEquals(train instanceof PassengerTrain ? 1 : 0, tap(vans.get(1)));
            float land = yoStage.getLandscape().getLand().getWidth();
            boolean left = train.getDirection() == DirectionUtil.LEFT;
            // Each train starts off the land: right of its width when heading left, and left of 0
            // when heading right.
            assertTrue(left ? train.getX() > land : train.getX() < 0);
            boolean stood = false;
            // The loop ticks until this train is no longer the first Train among the actors, which
            // happens once it has left.
            while (train() == train) {
                int opens = opened.size();
                // boosting is read before the tick, so the hiss is expected only on the tick where
                // the boost begins: one new sound then, and none while the boost continues.
                boolean boosting = train.getReleasingBoostSteam();
                tick(200);
                if (train.getState() == Train.STATE_STAND) {
                    // a carriage tapped at the platform cries out
                    if (!stood) assertEquals(1, tap(vans.get(1)));
                    stood = true;
                } else if (train.getReleasingBoostSteam() && !smokes.isEmpty()) {
                    assertTrue(smokes.get(0).getGenerating());
                    // the boost's steam hisses as it starts
                    assertEquals(opens + (boosting ? 0 : 1), opened.size());
                    boosted = true;
                }
            }
            // Only passenger trains stop at the platform; a goods train passes straight through.
            assertEquals(train instanceof PassengerTrain, stood);
            // On leaving, the whole train is past the far edge: x plus its length is below 0 going
            // left, or x minus its length is beyond the land width going right.
            assertTrue(left ? train.getX() + train.getLength() < 0 : train.getX() - train.getLength() > land);
        }
        assertEquals(2, locomotives.size());
        assertTrue(boosted);
    }

    @Test
    public void menWalkTheStreetAsManyAsTheDensityOfTheHourSays() {
        setTime(3, 0);
        // Ten frames of 1000 ms each give the density controller stage time to add or remove men
        // before they are counted.
        tick(10000, 1000);
        // 1/12 at midnight to 4/12 at 7: 0.19 of 8 men
        assertEquals(0.19f, new MenDensityController(yoStage.getModel()).findCurrentDensity(), 0.01f);
        assertEquals(2, actors(Man.class).size());
        setTime(8, 30);
        tick(10000, 1000);
        assertEquals(1f, new MenDensityController(yoStage.getModel()).findCurrentDensity(), 0);
        // At 8:30 the density is the full 1, and exactly 8 men are on the layers.
        assertEquals(8, actors(Man.class).size());
        for (Man man : actors(Man.class)) {
            // Every man walks within x -100 to 1100 and none wanders off beyond that.
            assertTrue(man.getX() > -100 && man.getX() < 1100);
        }
    }

    @Test
    public void theDensityOfMenFollowsTheHoursTableUnlessADebugDensityIsSet() {
        MenDensityController controller = new MenDensityController(yoStage.getModel());
        setTime(13, 0);
        // 13:00 and 21:30 both give 7/12 from the table. A debug density set afterwards replaces
        // the table value exactly.
        assertEquals(7f / 12, controller.findCurrentDensity(), 1e-6);
        setTime(21, 30);
        assertEquals(7f / 12, controller.findCurrentDensity(), 1e-6);
        controller.setDebugDensity(0.25f);
        assertEquals(0.25f, controller.findCurrentDensity(), 0);
    }

    @Test
    public void goodsVansLoadByTheirTemplatesTypeAndDesign() throws Exception {
        SpriteTreeLoadTask load = new GlSpriteTreeLoadTask(yoStage.getRenderer(), "landscape/share/actors", true);
        load.start();
        StageTesting.idleUntil(load::isFinished);
        SpriteTree tree = load.getSpriteTree();
        LandscapeView view = yoStage.getLandscape().getView();
        // Each case is a type, then a design (null for none), then the names that must appear
        // quoted in the dump of the van's display. The open container is given coal as its load,
        // which is why "coal" is expected.
        String[][] cases = {{"openContainer", null, "coal", "container"}, {"tank", "oil", "tank", "Oil"}, {"tank", "milk", "tank", "milk"},
                {"wood", null, "wood", "poles", "flatCar"}, {"container", "green", "container", "green"}, {"ntv", "post", "ntv", "horn"}};
        for (String[] c : cases) {
            GoodsVan.Template template = new GoodsVan.Template();
            template.setType(c[0]);
            template.setDesign(c[1]);
            template.setOpenContainerLoad("coal");
            // Each case gets its own goods Train on the landscape view and a fresh GoodsVan
            // display built from the loaded sprite tree.
            GoodsVan van = new GoodsVan(new Train(view, "goods"), tree, view, tree.buildDob("GoodsVan"));
            van.setTemplate(template);
            // randomise builds the van from the template that was set just before it, so the
            // template must come first.
            van.randomise();
            Container loads = van.getContainer();
            String built = StageTesting.dump(loads);
            // subList(2, ...) skips the type and design and leaves only the expected names; the
            // wood case checks three.
            for (String name : Arrays.asList(c).subList(2, c.length)) {
                assertTrue(c[0] + " " + name, built.contains('"' + name + '"'));
            }
            if ("tank".equals(c[0])) {
                // only the oil tank shows its rails
                Container tank = (Container) loads.getChildByName("tank");
                assertEquals("oil".equals(c[1]), tank.getChildByName("rails").isVisible());
            }
        }
    }

    @Test
    public void theActorsPreloadFailsWithoutTheirSkeletons() throws Exception {
        // Pointing clipDir at a missing folder makes the skeleton load fail, and the error details
        // must name the gentleman's skeleton path under that folder.
        yoStage.getModel().clipDir = "nowhere";
        ClassicTownActorsPreloadTask task = new ClassicTownActorsPreloadTask(yoStage);
        task.start();
        StageTesting.idleUntil(task::isFinished);
        assertFalse(task.isSuccess());
        assertTrue(task.getError().getDetails().contains("nowhere/stage/man/gentleman/ske.json"));
    }

    /** The town's actors of the kind, on the layers of its display. */
    private <T> List<T> actors(Class<T> kind) {
        List<T> found = new ArrayList<>();
        // Only the direct children of each layer are examined, and each layer is cast to
        // Container.
        for (DisplayObject layer : ((Container) town.dob).getChildren()) {
            for (DisplayObject d : ((Container) layer).getChildren()) {
                if (kind.isInstance(d)) found.add(kind.cast(d));
            }
        }
        return found;
    }

    /** Taps the van; the count of the sounds that the tap found. */
    private int tap(Van van) {
        int opens = opened.size();
        // An ACTION_DOWN at 0,0 is dispatched straight to the van container's onMotion, without
        // any hit test against the van's position.
        van.getContainer().onMotion.dispatch(new TouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0), 0));
        return opened.size() - opens;
    }

    private Train train() {
        List<Train> trains = actors(Train.class);
        return trains.isEmpty() ? null : trains.get(0);
    }

    private void setTime(int hour, int minute) {
        // The calendar is in UTC, so the given hour is a UTC hour, with seconds and milliseconds
        // zeroed. commit follows setTimeMs to apply the change.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(2024, Calendar.JULY, 15, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        yoStage.getModel().momentModel.moment.setTimeMs(c.getTimeInMillis());
        yoStage.getModel().momentModel.moment.commit();
    }

    /** Plays frames of the stage's ticker of ms each for the time. */
    private void tick(long ms, long frameMs) {
        // For 10000 ms in 1000 ms frames this sends 10 ticks. For 2500 ms it sends 3 ticks,
        // because a shorter remainder still gets a whole frame.
        for (long t = 0; t < ms; t += frameMs) tick(frameMs);
    }

    private void tick(long ms) {
        FrameTicker ticker = yoStage.getModel().ticker;
        // deltaMs is set before the dispatch so that listeners read this frame's length.
        ticker.deltaMs = ms;
        ticker.onTick.dispatch(new Event("tick"));
    }

    private void tickUntil(BooleanSupplier done) {
        // This tries at most 1000 ticks of 200 ms, which is 200 s of stage time. The final
        // assertion fails the test if the condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) tick(200);
        assertTrue(done.getAsBoolean());
    }
}
