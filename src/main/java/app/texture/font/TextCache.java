/*
 * Rasterizes whole strings into single tight bitmaps, cached by string, using the paint, canvas
 * and clear paint of its GlyphCache. Each cached entry is packed into the font atlas through
 * GlyphCache.createGlyphTexture when it has no region.
 */
package app.texture.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class TextCache {
	private final TextPaint textPaint;
	private final Canvas canvas;
	private final Paint clearPaint;
	private final HashMap<String, Glyph> cache = new HashMap<>();
	private GlyphCache fontCache;
	private final Rect bounds = new Rect();

	public TextCache(GlyphCache fontCache) {
		this.fontCache = fontCache;
		this.textPaint = fontCache.getTextPaint();
		this.canvas = fontCache.getCanvas();
		this.clearPaint = fontCache.getClearPaint();
	}

	/**
	 * The bitmap is exactly the ink bounds, with no margin. Bounds with left 1, top -12 and size
	 * 15x13 give a 15x13 bitmap with text drawn at (-1, 12). Text with no ink, such as spaces, has
	 * empty bounds and throws.
	 */
	private Glyph rasterizeText(String text) {
		int textLen = text.length();
		this.textPaint.getTextBounds(text, 0, textLen, this.bounds);
		int advance = (int) this.textPaint.measureText(text, 0, textLen);
		int offsetX = this.bounds.left;
		int offsetY = this.bounds.top;
		int bitmapW = this.bounds.width();
		int bitmapH = this.bounds.height();

		Glyph g = new Glyph();
		g.advance = advance;
		g.offsetX = -offsetX;
		g.offsetY = -offsetY + this.fontCache.getAscent();

		if (bitmapW <= 0 || bitmapH <= 0) {
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapH + ", myText=" + text + " bitmap width and hight must be > 0");
		}

		Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		g.bitmap = bitmap;
		this.canvas.setBitmap(bitmap);
		this.canvas.drawRect(0, 0, bitmapW, bitmapH, this.clearPaint);
		this.canvas.drawText(text, 0, textLen, -offsetX, -offsetY, this.textPaint);

		return g;
	}

	/**
	 * The string is rasterized once; later calls only recreate the atlas region when it is
	 * missing.
	 */
	public Glyph getTextGlyph(String text) {
		Glyph g = this.cache.get(text);

		if (g == null) {
			g = rasterizeText(text);
			if (g == null) {
				return null;
			}
			this.cache.put(text, g);
		}

		if (g.texture == null) {
			g.texture = this.fontCache.createGlyphTexture(g);
		}

		return g;
	}
}
