/*
 * Packs glyph and text bitmaps into the reserved region of a shared atlas texture, left to right
 * in rows with a one-pixel gap, and hands out one GlyphCache per font style. initAtlas sets the
 * region and cursor and must come before addBitmap. When the atlas reloads, packing starts again
 * at the region origin and glyph texture references are cleared, so glyphs are packed again the
 * next time they are requested.
 */
package app.texture.font;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;

import app.core.Log;
import app.render.BaseTexture;
import app.render.GlRenderer;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.font.FontProvider;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class FontManager extends FontProvider {
	private GlRenderer renderer;
	
	private HashMap<FontStyle, GlyphCache> glyphCaches;
	
	/**
	 * Width of the reserved region; a bitmap that would reach its right edge starts a new row.
	 */
	private int maxRowWidth;
	private int cursorX;
	private int cursorY;
	/**
	 * Height of the tallest bitmap in the current row, used to find the next row's top.
	 */
	private int rowHeight = 0;

	private int originX;
	
	private int originY;
	
	private BaseTexture atlas;
	
	public FontManager(GlRenderer renderer) {
		this.renderer = renderer;

		this.glyphCaches = new HashMap<FontStyle, GlyphCache>();
	}
	
	@Override
	public void dispose() {
		for (GlyphCache glyphCache: this.glyphCaches.values()) {
			glyphCache.recycleBitmaps();
		}
		this.glyphCaches = null;
		
		if (this.atlas != null) {
			this.atlas.getOnReload().remove(this.reloadListener);
			this.atlas = null;
		}
	}

    /**
     * With originX 0, maxRowWidth 256 and cursorX 240, a 20-pixel bitmap gives 240 + 20 + 1 = 261
     * >= 256, so it starts at x 0 one pixel below the current row. The returned top-left is known
     * at once, although the pixels are uploaded later on the render thread.
     */
    public Pair<Integer, Integer> addBitmap(Bitmap bitmap) {
    	int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		
		// If the row is full, start a new row.
		if ((this.cursorX + bitmapW + 1) >= this.originX + this.maxRowWidth) {
			this.cursorX = this.originX;
			this.cursorY += this.rowHeight + 1;
			this.rowHeight = 0;
		}

		renderer.getTextureManager().texSubImage2D(this.atlas, this.cursorX, this.cursorY, bitmap);
		
		Pair<Integer, Integer> location = new Pair<Integer, Integer>(this.cursorX, this.cursorY);

		// The +1 leaves a one-pixel gap before the next bitmap.
		this.cursorX += bitmapW + 1;
		this.rowHeight = Math.max(bitmapH, this.rowHeight);

		this.atlas.invalidateMipMapsGenerated();

		return location;
    }

	public GlyphCache getGlyphCache(FontStyle font) {
		GlyphCache glyphCache = this.glyphCaches.get(font);

		if (glyphCache == null) {
			glyphCache = new GlyphCache(this, font);
			this.glyphCaches.put(font, glyphCache);
		}

    	return glyphCache;
    }
    
    public BaseTexture getAtlas() {
		return this.atlas;
	}

	/**
	 * Uses the atlas region named "reserved" for packing.
	 */
	public void initAtlas(TextureAtlas textureAtlas) {
		Rectangle reservedRegion = textureAtlas.getRegion("reserved");
		this.originX = (int) reservedRegion.getX();
		this.originY = (int) reservedRegion.getY();
		this.maxRowWidth = (int) reservedRegion.getWidth();

		this.atlas = textureAtlas.getTexture();

		this.cursorX = originX;
		this.cursorY = originY;
		this.rowHeight = 0;

		this.atlas.getOnReload().add(this.reloadListener);
	}
	
	/**
	 * Restarts packing at the origin and clears glyph texture references, then dispatches
	 * onChange.
	 */
	private EventListener reloadListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Log.info("FontManager.onTextureReload()");
			cursorX = originX;
			cursorY = originY;
			rowHeight = 0;
			
			for (GlyphCache glyphCache: glyphCaches.values()) {
				glyphCache.clearTextureRefs();
			}

			FontManager.this.getOnChange().dispatch(null);
		}
	};
}
