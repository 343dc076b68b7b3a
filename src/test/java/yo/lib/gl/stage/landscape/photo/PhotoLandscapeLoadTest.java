/*
 * Tests photo landscapes loaded from the server and from a zip file through
 * YoStageLandscapeSelectTask, and a selection that fails. Each test launches the app with a London
 * home and landscape "none". select() then runs a selection task, drawing frames until it ends.
 * assertShownAndDrawn checks the photo's fit into the 800x600 view and that a frame draws with
 * both the photo and mask textures, as recorded by RecordingGLES20. It also checks that the mask
 * covers the land rows. A failed selection must leave the current landscape attached and
 * undisposed.
 */
package yo.lib.gl.stage.landscape.photo;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.render.RecordingGLES20;
import app.render.TextureSprite;
import landscape.url.LandscapeUrls;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class PhotoLandscapeLoadTest {
    /**
     * The meadow stub files, used to build a zip with the same three files the server has.
     */
    private static final File MEADOW = new File("stubs/data/l/meadow");
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    private AppRenderer renderer;

    @Before
    public void start() throws Exception {
        renderer = StageTesting.launch(StageTesting.londonHome("none"));
    }

    /**
     * Frames are drawn while waiting so work queued for the renderer also runs. One more frame is
     * drawn after success before the stage's landscape is read.
     */
    private Landscape select(String id) throws Exception {
        YoStage yoStage = renderer.getYoStage();
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(yoStage, id);
        task.start();
        StageTesting.drawUntil(renderer, task::isFinished);
        assertTrue(id + ": " + task.getError(), task.isSuccess());
        renderer.onDrawFrame(null);
        return yoStage.getLandscape();
    }

    /** The landscape shows its photo over the view (800x600 covered by 64x32) and the frame draws it. */
    private void assertShownAndDrawn(Landscape landscape) {
        PhotoLandscapeView view = (PhotoLandscapeView) landscape.getView();
        assertEquals(800f, view.getWidth(), 0f);
        assertEquals(600f, view.getHeight(), 0f);
        PhotoLand land = view.getPhotoLand();
        // The 64x32 photo covers 800x600 at the larger ratio: 800/64 is 12.5 and 600/32 is 18.75,
        // so the scale is 18.75. The photo is then 1200 wide, and centring gives x = (800 - 1200)
        // / 2 = -200.
        assertEquals(18.75f, land.getScale(), 0f);
        assertEquals(-200, land.getX());
        TextureSprite photo = (TextureSprite) land.getPhotoSprite();
        assertSame(land.dob, photo.parent);
        // Recorded draws are cleared so the checks below see only this frame's calls.
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);
        int name = photo.getTexture().getBaseTexture().getGlTextureName();
        assertNotEquals(-1, name);
        assertTrue(RecordingGLES20.draws.stream().anyMatch(d -> d.texture == name));
        int mask = ((TextureSprite) photo.mask).getTexture().getBaseTexture().getGlTextureName();
        assertTrue(RecordingGLES20.draws.stream().anyMatch(d -> d.texture == mask));
        // the mask is opaque over the land (the photo's rows from 20 down), so nothing behind it shows there
        assertEquals(0f, view.doGetLandPointAlpha(-200 + 10.5f * 18.75f, 25.5f * 18.75f), 0f);
        // Points are photo pixel centres mapped into the view, so column 10 is at x = -200 + 10.5
        // * 18.75. Row 5 lies above the horizon row 20, so there the land point alpha is 1.
        assertEquals(1f, view.doGetLandPointAlpha(-200 + 10.5f * 18.75f, 5.5f * 18.75f), 0f);
    }

    @Test
    public void aLandscapeOfTheServerAndOneInAZipFileLoadAttachAtTheViewSizeAndAreDrawn() throws Exception {
        // The server landscape is downloaded into landscape/meadow, and the server's request log
        // must show that the photo was fetched.
        String remote = LandscapeUrls.getLandscapeUrl("meadow");
        Landscape landscape = select(remote);
        assertTrue(landscape instanceof PhotoLandscape);
        assertShownAndDrawn(landscape);
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "landscape/meadow");
        assertTrue(new File(dir, "photo.jpg").isFile());
        assertTrue(new File(dir, "mask.png").isFile());
        assertTrue(servers.server.fileRequests().contains("/l/meadow/photo.jpg"));

        // The zip holds the same three files. Selecting it must dispose the server landscape and
        // give the same fit and drawing.
        File zip = new File(app.getFilesDir(), "meadow.yla");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"landscape.ywlj", "photo.jpg", "mask.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(MEADOW, name).toPath()));
            }
        }
        Landscape zipped = select(LandscapeInfo.buildLocalLandscapeId(zip));
        assertTrue(landscape.isDisposed());
        assertShownAndDrawn(zipped);
    }

    @Test
    public void aLandscapeTheServerDoesNotHaveEndsTheSelectionWithAnErrorAndTheStageKeepsItsLandscape() throws Exception {
        // A working landscape is selected first, so the failed selection has one to keep.
        Landscape meadow = select(LandscapeUrls.getLandscapeUrl("meadow"));
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(renderer.getYoStage(), LandscapeUrls.getLandscapeUrl("nosuch"));
        task.start();
        StageTesting.drawUntil(renderer, task::isFinished);

        // The manifest request for "nosuch" reached the server, and the task ended with an error.
        // The stage still holds meadow, undisposed.
        assertNotNull(task.getError());
        assertTrue(servers.server.fileRequests().contains("/l/nosuch/landscape.ywlj"));
        assertSame(meadow, renderer.getYoStage().getLandscape());
        assertFalse(meadow.isDisposed());
    }
}
