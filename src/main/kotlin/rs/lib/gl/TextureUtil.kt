package rs.lib.gl

import android.graphics.Bitmap
import app.bitmap.DecodedTexture

/**
 * The texture takes the bitmap's width and height.
 */
object TextureUtil {
    /** A copy of the bitmap's pixels; the caller may recycle the bitmap afterwards. */
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, key: String): DecodedTexture =
        DecodedTexture.create(bitmap.width, bitmap.height, key).also { it.copyFrom(bitmap) }
}
