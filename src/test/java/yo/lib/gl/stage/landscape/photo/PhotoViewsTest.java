/*
 * Tests a photo landscape that swaps a default view for a night view as the sun sets and rises,
 * and whose parallax and orientation transform follow the view size. Setup launches the app with a
 * London home and waits for the location. It sets the moment to noon and writes a folder landscape
 * with a parallax default view and a night view, each using copies of the meadow photo and mask,
 * then selects it. The tests move the moment, resize the surface or change the stage model, then
 * draw frames until the expected view names, texture paths, scale or position show.
 */
package yo.lib.gl.stage.landscape.photo;

import static org.junit.Assert.*;

import android.content.res.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.render.RecordingGLES20;
import app.render.RenderedTextureDisplay;
import app.render.TextureSprite;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class PhotoViewsTest {
    // London: the sun is 62 degrees up at noon on 21 June, 14 degrees down at 23:00.
    private static final long NOON = Instant.parse("2024-06-21T12:00:00Z").toEpochMilli();
    private static final long NIGHT = Instant.parse("2024-06-21T23:00:00Z").toEpochMilli();
    /**
     * Setup writes the night view's files with a night_ prefix, as the night test's texture path
     * check expects; only the default view has a parallax speed.
     */
    private static final String MANIFEST = "{\"version\": 2, \"views\": ["
            + "{\"width\": 64, \"height\": 32, \"horizonLevel\": 20, \"parallax\": {\"speedRps\": 0.5}},"
            + "{\"id\": \"night\", \"width\": 64, \"height\": 32, \"horizonLevel\": 20, \"entranceMode\": 1}]}";

    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private AppRenderer renderer;
    private YoStage yoStage;
    private Landscape landscape;

    @Before
    public void start() throws Exception {
        renderer = StageTesting.launch(StageTesting.londonHome("none"));
        yoStage = renderer.getYoStage();
        // Waits until the moment model has the home's location before setting the time, so the
        // time is set for a known place.
        StageTesting.idleUntil(() -> yoStage.getModel().momentModel.getGeoLocation() != null);
        yoStage.getModel().momentModel.moment.setTimeMs(NOON);
        yoStage.getModel().momentModel.moment.commit();

        // a folder landscape with a night view
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dayAndNight");
        dir.mkdirs();
        Files.write(new File(dir, "landscape.ywlj").toPath(), MANIFEST.getBytes(StandardCharsets.UTF_8));
        for (String name : new String[]{"photo.jpg", "mask.png"}) {
            byte[] bytes = Files.readAllBytes(new File("stubs/data/l/meadow", name).toPath());
            Files.write(new File(dir, name).toPath(), bytes);
            Files.write(new File(dir, "night_" + name).toPath(), bytes);
        }
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(yoStage, LandscapeInfo.buildLocalLandscapeId(dir));
        task.start();
        StageTesting.drawUntil(renderer, task::isFinished);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        landscape = yoStage.getLandscape();
        // One frame after the selection, so the landscape's view is attached before the tests read
        // it.
        renderer.onDrawFrame(null);
    }

    private PhotoLandscapeView view() {
        return (PhotoLandscapeView) landscape.getView();
    }

    /**
     * During a cross-fade the renderer's root holds a RenderedTextureDisplay as its first child;
     * when there is none, no fade is running.
     */
    private boolean fading() {
        return renderer.rootContainer.getChildAt(0) instanceof RenderedTextureDisplay;
    }

    private static String photoPath(PhotoLandscapeView view) {
        return ((TextureSprite) view.getPhotoLand().getPhotoSprite()).getTexture().getBaseTexture().getPath();
    }

    @Test
    public void theNightViewFadesInWhenTheSunGoesDownAndOutWhenItRises() throws Exception {
        assertEquals("view.default", view().name);
        Moment moment = yoStage.getModel().momentModel.moment;

        // At night the default view stays up while the fade runs; only after the fade ends is the
        // night view in place, with the night_ photo and parented to the landscape's root part.
        moment.setTimeMs(NIGHT);
        moment.commit();
        StageTesting.drawUntil(renderer, this::fading);
        assertEquals("view.default", view().name);
        StageTesting.drawUntil(renderer, () -> !fading());
        assertEquals("view.night", view().name);
        assertTrue(photoPath(view()).endsWith("/night_photo.jpg"));
        assertSame(view().dob.parent, landscape.getRootPart().dob);

        // Back at noon the default view returns with its own photo, and the night view is removed
        // from the root part's children rather than kept.
        moment.setTimeMs(NOON);
        moment.commit();
        StageTesting.drawUntil(renderer, () -> "view.default".equals(view().name) && !fading());
        assertTrue(photoPath(view()).endsWith("/photo.jpg"));
        assertNull(landscape.getRootPart().children.stream().filter(p -> "view.night".equals(p.name)).findAny().orElse(null));
    }

    /** The shift is the radius (a share of the view's size) turned by the parallax angle. */
    private static void assertOnParallaxCircle(PhotoLandscapeView view, float width, float height) {
        // Each shift component is divided by the radius for its axis, so any parallax angle lands
        // on the unit circle: x squared plus y squared is 1, within 0.01.
        Point shift = view.projectShiftAtDistance(1000);
        float x = shift.getX() / (PhotoLand.PARALLAX_RADIUS * width);
        float y = shift.getY() / (PhotoLand.PARALLAX_RADIUS * height);
        assertEquals(1, x * x + y * y, 0.01);
    }

    @Test
    public void theParallaxAndTheOrientationTransformFollowTheViewSize() throws Exception {
        PhotoLand land = view().getPhotoLand();
        // Waits until the shift's x differs from the full radius along x, so the land has moved
        // and the circle check below sees a turned point.
        StageTesting.drawUntil(renderer, () -> view().projectShiftAtDistance(1000).getX() != PhotoLand.PARALLAX_RADIUS * 800);
        assertOnParallaxCircle(view(), 800, 600);
        // 18.75 is the cover scale of 64x32 in 800x600; the extra 1.04 applies while the land is
        // animated and is gone once animation is switched off below.
        assertEquals(18.75f * 1.04f, land.getScale(), 0.001f);

        // This portrait transform doubles the scale and pans 4 photo pixels, and takes effect when
        // the surface turns 600x800.
        LandscapeInfo.OrientationInfo portrait = new LandscapeInfo.OrientationInfo();
        portrait.transform = new LandscapeTransform();
        portrait.transform.scale = 2;
        portrait.transform.pan = new Point(4, 0);
        landscape.info.setOrientationInfo(Configuration.ORIENTATION_PORTRAIT, portrait);
        renderer.onSurfaceChanged(null, 600, 800);
        renderer.onDrawFrame(null);
        assertEquals(600f, view().getWidth(), 0f);
        assertEquals(800f, view().getHeight(), 0f);
        assertOnParallaxCircle(view(), 600, 800);
        // Portrait covers 600x800 at 800/32 = 25, since 600/64 is only 9.375; times 1.04 and 2
        // this gives 52. The 3328-wide photo is centred at (600 - 3328) / 2, then shifted by the
        // pan of 4 * 52 plus the parallax shift, and rounded.
        float scale = 25 * 1.04f * 2;
        assertEquals(scale, land.getScale(), 0.001f);
        Point shift = view().projectShiftAtDistance(1000);
        assertEquals(Math.round((600 - 64 * scale) / 2 + 4 * scale + shift.getX()), land.getX());

        // with the stage model's flag off (it is on in the app) the land stands still
        Field animate = YoStageModel.class.getDeclaredField("animatePhotoLandscapes");
        animate.setAccessible(true);
        animate.set(yoStage.getModel(), false);
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.animatePhotoLandscapes = true;
        yoStage.getModel().onChange.dispatch(new DeltaEvent(Event.CHANGE, delta));
        renderer.onDrawFrame(null);
        // With animation off there is no 1.04 and no parallax: the scale is 25 * 2 = 50, and x =
        // (600 - 3200) / 2 + 4 * 50 = -1100. A second frame leaves x there.
        assertEquals(50f, land.getScale(), 0f);
        assertEquals(-1100, land.getX());
        renderer.onDrawFrame(null);
        assertEquals(-1100, land.getX());
    }
}
