package app.bitmap

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.core.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The decoded pixels of one bitmap, 4 bytes a pixel in RGBA order, as a GL texture takes them.
 * The key names the bitmap in the log.
 */
open class DecodedBitmap(val width: Int, val height: Int, val key: String) {
    /**
     * Direct, so GL can read it in place. Size is width * height * 4 bytes; for example, 256x128
     * takes 131072 bytes.
     */
    private var pixels: ByteBuffer? = ByteBuffer.allocateDirect(width * height * 4)

    val isReleased: Boolean
        get() = pixels == null

    /**
     * Throws once release() has run, and for every call after it.
     */
    fun getBuffer(): ByteBuffer = pixels ?: throw IllegalStateException("Pixels released, key=$key")

    /** Puts the buffer at its start, for an upload. */
    fun prepare() {
        getBuffer().rewind()
    }

    /** Frees the pixels; `key` names the owner that lets go of them. */
    fun release(key: String) {
        // A second release only logs; it never throws.
        if (pixels == null) Log.warn("DecodedBitmap.release(), already released, key=$key")
        pixels = null
    }

    @Throws(IOException::class)
    fun loadFromFile(path: String) {
        // decodeFile gives null for a file it can't decode; that becomes an IOException.
        copyFrom(BitmapFactory.decodeFile(path) ?: throw IOException("Can't decode $path"))
    }

    @Throws(IOException::class)
    fun loadFromAssets(assets: AssetManager, path: String) {
        // use closes the stream even when decoding fails.
        val bitmap = assets.open(path).use { BitmapFactory.decodeStream(it) }
        copyFrom(bitmap ?: throw IOException("Can't decode assets:$path"))
    }

    /** Takes the pixels of a bitmap of this size, unpremultiplied, as RGBA bytes. */
    @Throws(IOException::class)
    fun copyFrom(bitmap: Bitmap) {
        // The size must match exactly; on a mismatch the buffer keeps its old pixels.
        if (bitmap.width != width || bitmap.height != height) {
            throw IOException("Size ${bitmap.width}x${bitmap.height} is not ${width}x$height, key=$key")
        }
        val colors = IntArray(width * height)
        bitmap.getPixels(colors, 0, width, 0, 0, width, height)
        // ARGB to RGBA, written big-endian so the bytes come in that order
        for (i in colors.indices) colors[i] = (colors[i] shl 8) or (colors[i] ushr 24)
        // Example: ARGB 0x80FF0000 becomes 0xFF000080, written as bytes FF 00 00 80 (R, G, B, A).
        // The duplicate keeps this buffer's position and order as they were.
        getBuffer().duplicate().order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(colors)
    }
}
