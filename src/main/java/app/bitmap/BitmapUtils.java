/*
 * Provides bitmap helpers: copying a region of the current GL framebuffer into an Android Bitmap,
 * and rotating a bitmap by whole degrees.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.core.Log;
import app.core.platform.device.MemoryMonitor;

import rs.lib.util.Utils;

public class BitmapUtils {
    /**
     * Reads w*h RGBA pixels at 4 bytes each (100x50 needs 20000 bytes), then flips the rows,
     * because GL returns the bottom row first while Bitmap expects the top row first.
     */
    public static Bitmap readPixels(int x, int y, int w, int h) {
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        flipVertically(buf, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);
        buf.clear();
        return bitmap;
    }

    /**
     * Swaps row y with row h-1-y for the first h/2 rows: with h=4, rows 0/3 and 1/2 swap; with
     * h=5, the middle row 2 stays. Each get() advances position by one row, so limit minus
     * position is the start of the mirror row. The final rewind lets copyPixelsFromBuffer() read
     * from the start.
     */
    private static void flipVertically(ByteBuffer buffer, int w, int h) {
        byte[] temp = new byte[w * 4];

        for(int y = 0; y < h / 2; ++y) {
            buffer.get(temp);
            System.arraycopy(buffer.array(), buffer.limit() - buffer.position(), buffer.array(), buffer.position() - temp.length, temp.length);
            System.arraycopy(temp, 0, buffer.array(), buffer.limit() - buffer.position(), temp.length);
        }

        ((Buffer) buffer).rewind();
    }

    /**
     * For non-zero degrees the input is recycled when a new bitmap was made, so callers must use
     * only the returned bitmap; zero returns the input untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate((float)degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            StringBuilder message = new StringBuilder();
            Log.debug(message.append("rotateBitmap(), before recycle(), availableMb=").append(MemoryMonitor.getAvailableMb()).append(", width=").append(bitmap.getWidth()).append(", height=").append(bitmap.getHeight()).toString());
            if (rotated != bitmap) {
                bitmap.recycle();
            }

            Log.debug("rotateBitmap(), after recycle(), availableMb=" + MemoryMonitor.getAvailableMb());
            Utils.check(!rotated.isRecycled(), "rotateBitmap: result is recycled!");
            if (rotated.isRecycled()) {
                Log.error("rotateBitmap: result is recycled!");
                return null;
            } else {
                bitmap = rotated;
                return bitmap;
            }
        } else {
            return bitmap;
        }
    }
}
