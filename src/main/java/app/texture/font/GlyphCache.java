/*
 * Rasterizes single code points of one font style into padded white bitmaps with Android text
 * drawing and caches them by code point. getGlyph rasterizes a code point once and packs it into
 * the FontManager atlas whenever its region is missing. The paint, canvas and clear paint are
 * shared with an optional TextCache, built when Localizer.renderWholeText is set.
 */
package app.texture.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import lib.base.DeviceProfile;
import app.render.TextureRegion;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.font.FontProvider;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.pixi.MathUtil;

public class GlyphCache {
	private final Paint clearPaint = new Paint();
	private final TextPaint textPaint = new TextPaint();
	private final Canvas canvas = new Canvas();
	private final Rect bounds = new Rect();

	/**
	 * Scratch buffers reused by every rasterization, so calls must not overlap.
	 */
	private final char[] charBuf = new char[1];
	private final float[] advanceBuf = new float[1];
	private final SparseArray<Glyph> glyphs = new SparseArray<>();
	private TextCache textCache = null;
	private final FontProvider fontSource;
	private final int ascent, descent;

	protected GlyphCache(FontProvider fontSource, FontStyle font) {
		this.fontSource = fontSource;
		Typeface typeface = Typeface.create(font.getFamily(), Typeface.NORMAL);
		float textSize = font.getSize();

		this.clearPaint.setColor(android.graphics.Color.TRANSPARENT);
		this.clearPaint.setStyle(Paint.Style.FILL);

		this.textPaint.setTypeface(typeface);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(android.graphics.Color.WHITE);
		this.textPaint.setTextSize(textSize);

		Paint.FontMetricsInt fm = this.textPaint.getFontMetricsInt();
		this.ascent = fm.ascent;
		this.descent = fm.descent;

		if (Localizer.renderWholeText) {
			this.textCache = new TextCache(this);
		}
	}

	private static int liveBitmapCount = 0;

	/**
	 * Whitespace or inkless glyphs get a blank square as wide as their advance; others get their
	 * ink bounds plus a margin on each side.
	 */
	private Glyph rasterizeGlyph(int codepoint) {
		Character.toChars(codepoint, this.charBuf, 0);
		this.textPaint.getTextWidths(this.charBuf, 0, 1, this.advanceBuf);

		// The advance is truncated, and 0 becomes 1 so the bitmap is never zero-sized.
		int advanceX = (int) this.advanceBuf[0];
		if (advanceX == 0) {
			advanceX = 1; // avoid creating a zero-width bitmap
		}

		int bitmapW = 0;
		int bitmapH = 0;

		this.textPaint.getTextBounds(this.charBuf, 0, 1, this.bounds);
		int offsetX = this.bounds.left;
		int offsetY = this.bounds.top;
		int letterW = this.bounds.width();
		int letterH = this.bounds.height();

		Glyph g = new Glyph();
		g.advance = advanceX;

		boolean isWhitespace = Character.isWhitespace(codepoint);
		boolean isEmpty = isWhitespace || letterW == 0 || letterH == 0;

		// The margin grows with density: 2.5 gives ceil 3 + 2 = 5, so a 10x14 letter gets a 20x24
		// bitmap.
		int free = (int) (MathUtil.ceil(DeviceProfile.density) + 2);

		if (isEmpty) {
			// No pixels to render for the glyph
			bitmapW = advanceX;
			bitmapH = advanceX;
		} else {
			bitmapW = letterW + free * 2;
			bitmapH = letterH + free * 2;

			// With bounds.left 1, bounds.top -14, ascent -16 and free 5, offsetX is 4 and offsetY
			// is 14 - 16 + 5 = 3, while the text is drawn at (4, 19).
			g.offsetX = -offsetX + free;
			g.offsetY = -offsetY + this.ascent + free;

			if (letterW <= 0 || letterH <= 0) {
				throw new RuntimeException("letterW=" + letterW + ", letterH=" + letterH + ", myText=" + String.valueOf(this.charBuf) + " bitmap width and hight must be > 0");
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		liveBitmapCount++;
		g.bitmap = bitmap;
		this.canvas.setBitmap(bitmap);
		this.canvas.drawRect(0, 0, bitmapW, bitmapH, this.clearPaint);

		if (!isEmpty) {
			int x = free - offsetX;
			int y = free - offsetY;
			this.canvas.drawText(this.charBuf, 0, 1, x, y, this.textPaint);
		}

		return g;
	}

	/**
	 * Casts the provider to FontManager, so any other FontProvider throws ClassCastException; the
	 * region has the bitmap's own size.
	 */
	protected TextureRegion createGlyphTexture(Glyph g) {
		Bitmap bitmap = g.bitmap;
		Pair<Integer, Integer> xy = ((FontManager) this.fontSource).addBitmap(bitmap);
		Rectangle rect = new Rectangle(xy.first, xy.second, bitmap.getWidth(), bitmap.getHeight());
		return new TextureRegion(((FontManager) this.fontSource).getAtlas(), rect);
	}

	/**
	 * Only cached glyphs are recycled here, not entries in the text cache.
	 */
	protected void recycleBitmaps() {
		for (int i = 0; i < this.glyphs.size(); i++) {
			Glyph g = this.glyphs.valueAt(i);
			g.bitmap.recycle();
			liveBitmapCount--;
			g.bitmap = null;
			g.texture = null;
		}
	}

	public int getAscent() {
		return this.ascent;
	}

	public Paint getClearPaint() {
		return this.clearPaint;
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	public TextCache getTextCache() {
		return this.textCache;
	}

	/**
	 * ascent is negative, so ascent -16 and descent 4 give 20.
	 */
	public int getLineHeight() {
		return this.descent - this.ascent;
	}

	public TextPaint getTextPaint() {
		return this.textPaint;
	}

	/**
	 * Bitmaps are kept, so getGlyph can re-pack them without rasterizing.
	 */
	protected void clearTextureRefs() {
		for (int i = 0; i < this.glyphs.size(); i++) {
			Glyph g = this.glyphs.valueAt(i);
			g.texture = null;
		}
	}

	/**
	 * A cached glyph is rasterized only once, but its atlas region is created again whenever
	 * clearTextureRefs has cleared it.
	 */
	public Glyph getGlyph(int codepoint) {
		Glyph g = this.glyphs.get(codepoint);

		if (g == null) {
			g = rasterizeGlyph(codepoint);
			if (g == null)
				return null;
			this.glyphs.put(codepoint, g);
		}

		if (g.texture == null)
			g.texture = createGlyphTexture(g);

		return g;
	}
}
