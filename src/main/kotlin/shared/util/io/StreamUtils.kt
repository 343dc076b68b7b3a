package shared.util.io

import java.io.IOException
import java.io.InputStream

/**
 * readBytes blocks until the stream ends, and the caller closes input.
 */
object StreamUtils {
    /** The rest of the stream; the stream stays open. */
    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(input: InputStream): ByteArray = input.readBytes()
}
