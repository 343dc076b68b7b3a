/*
 * Holds one rasterized glyph or text bitmap with its atlas region and placement metrics.
 */
package app.texture.font;

import android.graphics.Bitmap;

import app.render.TextureRegion;

public class Glyph {
	public TextureRegion texture;
	public Bitmap bitmap;
	public int offsetX = 0;
	public int offsetY = 0;
	public int advance = 0;
}
