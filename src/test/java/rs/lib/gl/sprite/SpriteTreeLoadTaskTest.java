/*
 * Loads the shared actors atlas and sprite tree from the assets with several load tasks, and
 * checks their regions, built objects and drawing. Each test starts a task, waits for it through
 * TestHost, and then reads the atlas or the tree. One test draws a built van to show that its
 * sprites batch into a single call on the tree's texture. Two others check a missing name and a
 * missing tree.
 */
package rs.lib.gl.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.render.RecordingGLES20;
import app.render.TextureSprite;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.task.LoadTask;
import yo.app.AppRenderer;
import yo.host.TestHost;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordingGLES20.class)
public class SpriteTreeLoadTaskTest {
    private static final String ACTORS = "landscape/share/actors";
    private AppRenderer renderer;

    @Before
    public void setUp() {
        // Each test gets a new testing renderer.
        renderer = StageTesting.renderer();
    }

    private static void await(LoadTask task) throws InterruptedException {
        TestHost.waitFor(task::isFinished);
    }

    @Test
    public void anAtlasLoadsFromTheAssetsWithItsNamedRegions() throws Exception {
        // The atlas is 48 px wide, ntv_body sits at y 8 and spans 32, and an unknown region gives
        // null.
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, ACTORS + "/atlas");
        task.start();
        await(task);

        assertTrue(task.isSuccess());
        TextureAtlas atlas = task.getAtlas();
        assertEquals(48, atlas.getTexture().getWidth());
        Rectangle body = atlas.getRegion("ntv_body");
        assertEquals(8, body.getY(), 0);
        assertEquals(32, body.getWidth(), 0);
        assertNull(atlas.getRegion("zeppelin"));
    }

    @Test
    public void aSpriteTreeLoadsFromTheAssetsAndBuildsNamedObjects() throws Exception {
        SpriteTreeLoadTask task = new GlSpriteTreeLoadTask(renderer, ACTORS, true);
        task.start();
        await(task);
        assertTrue(task.isSuccess());
        SpriteTree tree = task.getSpriteTree();

        // NtvVan builds as a container of four named children. Its horn sits at x 24 and draws an
        // 8 px wide frame starting at x 32 of the atlas.
        Container van = (Container) tree.buildDob("NtvVan");
        assertEquals("NtvVan", van.name);
        assertEquals(4, van.getChildren().size());
        TextureSprite horn = (TextureSprite) van.getChildByName("horn");
        assertEquals(24, horn.getX(), 0);
        assertEquals(32, horn.getTexture().getFrame().getX(), 0);
        assertEquals(8, horn.getWidth(), 0);
        // Sand builds as a single TextureSprite, and the tree's root holds 24 entries.
        DisplayObject sand = tree.buildDob("Sand");
        assertTrue(sand instanceof TextureSprite);
        assertEquals(24, tree.getRoot().getChildren().size());

        // the sprites draw from the atlas texture
        renderer.rootContainer.addChild(van);
        RecordingGLES20.reset();
        renderer.onDrawFrame(null);
        assertEquals(1, RecordingGLES20.draws.size());
        assertEquals(4, RecordingGLES20.draws.get(0).quads);
        assertEquals(tree.getTexture().getGlTextureName(), RecordingGLES20.draws.get(0).texture);
    }

    @Test
    public void aMissingNameIsReportedAndGivesNull() throws Exception {
        SpriteTreeLoadTask task = new AssetsSpriteTreeLoadTask(renderer, ACTORS);
        task.start();
        await(task);
        // System.out is captured to read the report and is restored in finally, so later output is
        // not lost if buildDob throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        DisplayObject dob;
        try {
            dob = task.getSpriteTree().buildDob("Zeppelin");
        } finally {
            System.setOut(out);
        }
        // The unknown name gives null and prints "name not found" with the name.
        assertNull(dob);
        assertTrue(log.toString().contains("name not found, name=Zeppelin"));
    }

    @Test
    public void aMissingTreeEndsTheTaskWithAnError() throws Exception {
        // A path with no tree ends the task with an error and no sprite tree.
        SpriteTreeLoadTask task = new SpriteTreeLoadTask(renderer, "landscape/no/such");
        task.start();
        await(task);
        assertNotNull(task.getError());
        assertNull(task.getSpriteTree());
    }
}
