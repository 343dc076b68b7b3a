package app.bitmap

/**
 * Decoded pixels made for a texture.
 */
class DecodedTexture(width: Int, height: Int, key: String) : DecodedBitmap(width, height, key) {

    /**
     * For Java callers; it does the same as the constructor.
     */
    companion object {
        @JvmStatic
        fun create(width: Int, height: Int, key: String) = DecodedTexture(width, height, key)
    }
}
