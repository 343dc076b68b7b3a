/*
 * Checks glyph rendering in FontManager under native graphics. It covers where glyph and text
 * bitmaps put their ink, how glyphs are packed into the shared atlas, and how that atlas is
 * rebuilt after a surface loss. Glyphs come from one GlyphCache per FontStyle. Each new glyph is
 * rasterized once, placed in the atlas, and adds a pending renderer task that the next frame runs.
 */
package app.texture.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.font.FontStyle;
import yo.app.AppRenderer;
import yo.lib.gl.stage.StageTesting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontManagerTest {

    /**
     * Counts the pixels with non-zero alpha, so a blank bitmap gives 0.
     */
    private static int inkedPixels(android.graphics.Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) != 0) n++;
            }
        }
        return n;
    }

    /**
     * Returns the leftmost column holding a pixel with non-zero alpha, or -1 for a blank bitmap.
     */
    private static int firstInkedColumn(android.graphics.Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (Color.alpha(b.getPixel(x, y)) != 0) return x;
            }
        }
        return -1;
    }

    @Test
    public void aGlyphAndAWholeTextArePlacedWhereTheirInkLies() {
        AppRenderer renderer = StageTesting.renderer();
        GlyphCache cache = ((FontManager) renderer.getFontProvider()).getGlyphCache(new FontStyle("sans-serif", 48));
        Rect ink = new Rect();
        cache.getTextPaint().getTextBounds("B", 0, 1, ink);
        // At 48 px, 'B' has a non-zero left ink bound, so a bitmap that ignored that bound would
        // fail the checks below.
        assertNotEquals(0, ink.left);

        // a label draws the bitmap at the pen less offsetX, the pen at 0 here
        Glyph glyph = cache.getGlyph('B');
        // The first inked column less offsetX should land within 1 px of the paint's left ink
        // bound, both for the single glyph and for a whole text from TextCache.
        assertEquals(ink.left, firstInkedColumn(glyph.bitmap) - glyph.offsetX, 1);
        Glyph text = new TextCache(cache).getTextGlyph("B");
        assertEquals(ink.left, firstInkedColumn(text.bitmap) - text.offsetX, 1);
    }

    @Test
    public void glyphsAreRasterizedAndPackedOnceIntoTheAtlas() {
        AppRenderer renderer = StageTesting.renderer();
        FontManager fonts = ((FontManager) renderer.getFontProvider());
        GlyphCache cache = fonts.getGlyphCache(new FontStyle("sans-serif", 24));
        // Counts the tasks queued before any glyph is requested, so the counts below isolate the
        // two new glyphs.
        int tasks = renderer.pendingTasks.size();

        Glyph a = cache.getGlyph('A');
        Glyph b = cache.getGlyph('B');

        assertNotEquals(0, inkedPixels(a.bitmap));
        assertSame(fonts.getAtlas(), a.texture.getBaseTexture());
        Rectangle ra = a.texture.getFrame();
        Rectangle rb = b.texture.getFrame();
        // 'A' is packed at x 0 with its bitmap's width, and 'B' follows one pixel past it.
        assertEquals(0f, ra.getX(), 0);
        assertEquals(a.bitmap.getWidth(), (int) ra.getWidth());
        assertEquals(ra.getWidth() + 1, rb.getX(), 0);
        assertEquals(tasks + 2, renderer.pendingTasks.size());
        // A second request returns the cached glyph, and an equal FontStyle returns the same
        // cache; neither adds a task.
        assertSame(a, cache.getGlyph('A'));
        assertSame(cache, fonts.getGlyphCache(new FontStyle("sans-serif", 24)));
        assertEquals(tasks + 2, renderer.pendingTasks.size());

        // The frame runs the queued tasks, leaving none.
        renderer.onDrawFrame(null);

        assertEquals(0, renderer.pendingTasks.size());
    }

    @Test
    public void aLostAtlasPacksItsGlyphsAgain() {
        AppRenderer renderer = StageTesting.renderer();
        // A first frame runs before the glyphs are made.
        renderer.onDrawFrame(null);
        GlyphCache cache = ((FontManager) renderer.getFontProvider()).getGlyphCache(new FontStyle("sans-serif", 24));
        cache.getGlyph('A');
        Glyph b = cache.getGlyph('B');
        int[] changes = {0};
        ((FontManager) renderer.getFontProvider()).getOnChange().add(e -> changes[0]++);

        // Recreating the surface fires the font manager's change signal once and clears glyph B's
        // texture. Requesting B again packs it at x 0, since the atlas has started over.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);

        assertEquals(1, changes[0]);
        assertEquals(null, b.texture);
        assertEquals(0f, cache.getGlyph('B').texture.getFrame().getX(), 0);
    }
}
