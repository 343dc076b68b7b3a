/*
 * Loads one bitmap off the calling thread and hands the decoded pixels to BitmapManager; the
 * source is a file path, an asset path or a raw resource id. doStart() links the task to the
 * manager's entry for its key and starts a Decoder thread. The Decoder takes one of two routes: a
 * PNG fast path that reads only the size from the header and fills a DecodedBitmap directly, or
 * BitmapFactory decoding. It then posts the result back to the task's thread controller, where
 * onLoadFinish() uses the manager's verdict to complete, fail or cancel the task. The manager must
 * be initialised before start, and getKey() ties the task to the manager's entry.
 */
package app.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import app.core.Log;

import rs.lib.gl.TextureUtil;
import rs.lib.mp.Analytics;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.Features;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.LoadTask;

public class BitmapLoadTask extends LoadTask {
    /**
     * Decoded result. onLoadFinish() sets it while completion runs and clears it again right after
     * done(), so finish listeners must read it synchronously.
     */
    private DecodedBitmap pixelBuffer;
    private String path;
    /**
     * -1 means there is no resource; getKey() and the decoders then use path instead.
     */
    private int resourceId = -1;
    private Context context;
    private Decoder decoder;
    private boolean useAssets;
    /**
     * Global switch read on each decoder thread: when false, .png files also go through
     * BitmapFactory.
     */
    public static boolean pngDecodeEnabled = true;

    /**
     * Path-based task; useAssets selects AssetManager over the file system, and the task is named
     * after the path.
     */
    public BitmapLoadTask(String path, boolean useAssets) {
        this.path = path;
        this.useAssets = useAssets;
        this.setName(path);
    }

    /**
     * Resource-based task. path stays null, so the decoder falls through to openRawResource and
     * the key becomes e.g. "res:5" for id 5.
     */
    public BitmapLoadTask(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        this.setName("resource=" + this.resourceId);
    }

    /**
     * Runs on the task's thread controller, posted by Decoder.reportResult(), with a decoded
     * bitmap, an error, or neither.
     */
    private void onLoadFinish(DecodedBitmap bitmap, RsError error) {
        if (Log.debugEnabled) {
            Log.debug("BitmapLoadTask.onLoadFinish(), key=" + this.getKey() + ", cancelled=" + this.isCancelled());
        }

        // Pairs with the increment in doStart(); the counter feeds the out-of-memory message
        // there.
        --Log.runningCount;
        // A task cancelled while decoding still holds the new pixels, so it releases them under
        // its key before reporting to the manager.
        if (this.isCancelled()) {
            if (bitmap != null) {
                bitmap.release(this.getKey());
                if (Log.debugEnabled) {
                    // The size estimate uses 4 bytes per pixel and integer division: 2048x1024
                    // gives 8388608 bytes, logged as 8 MB.
                    Log.debug("bitmap released " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000 + " MB, path=" + this.path);
                }
            }

            this.pixelBuffer = null;
            BitmapManager.getInstance().onLoadTaskFinish(this);
        } else {
            this.pixelBuffer = bitmap;
            // The manager is notified before done() so it can take the buffer while pixelBuffer
            // is still set; done() listeners then read it too. A failed load tells it after
            // errorFinish(), so it sees the error.
            if (error == null) {
                BitmapManager.getInstance().onLoadTaskFinish(this);
            }
            // The error path releases any buffer that arrived before errorFinish(), so listeners
            // never get pixels together with an error.
            if (error != null) {
                if (this.pixelBuffer != null) {
                    this.pixelBuffer.release(this.getKey());
                }

                this.pixelBuffer = null;
                this.errorFinish(error);
                BitmapManager.getInstance().onLoadTaskFinish(this);
            } else if (bitmap != null && bitmap.isReleased()) {
                // The manager released the pixels, as no request wants them any more.
                this.pixelBuffer = null;
                this.cancel();
            } else if (bitmap != null) {
                this.done();
                this.pixelBuffer = null;
            } else {
                // Reached when the decoder returned null without an error; the null is reported
                // and turned into a failure so the task still finishes.
                ErrorReporter.setString("myPath", this.path);
                ErrorReporter.report(new IllegalStateException("PixelBuffer is null with no error"));
                this.errorFinish(new RsError("error", "bitmap is null, but no error"));
            }
        }
    }

    @Override
    protected void doStart() {
        if (Log.debugEnabled) {
            Log.debug("BitmapLoadTask.doStart(), key=" + this.getKey());
        }

        // Without a manager there is nowhere to put the pixels, so the task fails at once instead
        // of starting a thread.
        if (BitmapManager.getInstance() == null) {
            this.errorFinish(new RsError("error", "BitmapManager is not initialized yet"));
        } else {
            // Linking the task to the manager's entry before the thread starts lets later requests
            // for the same key find and wait on this load instead of starting another.
            BitmapManager.getInstance().onLoadTaskStart(this);
            AssetManager assets = BitmapManager.getInstance().getContext().getAssets();
            // The decoder keeps its own copy of path, read on the background thread; resource
            // tasks pass null here.
            this.decoder = new Decoder(assets, this.path);
            ++Log.startedCount;
            ++Log.runningCount;

            // Each load gets its own thread. If the VM cannot create it, the OutOfMemoryError is
            // rethrown as a RuntimeException that carries the running and started counts and the
            // memory status.
            try {
                (new Thread(this.decoder)).start();
            } catch (OutOfMemoryError e) {
                throw new RuntimeException("Looks like too many download threads, running=" + Log.runningCount + ", total=" + Log.startedCount + "\n" + Log.memoryStatus() + "\ncaused by " + ThrowableUtil.getStackTraceText(e));
            }

        }
    }

    /**
     * Key shared with BitmapManager: "res:" plus the id for resource tasks, otherwise toKey(),
     * e.g. "assets:sky.png" for an asset or the bare path for a file.
     */
    public String getKey() {
        return this.resourceId != -1 ? BitmapManager.resourceKey(this.resourceId) : BitmapManager.toKey(this.getPath(), this.useAssets);
    }

    public DecodedBitmap getPixelBuffer() {
        return this.pixelBuffer;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Background worker that produces result and at most one error, then posts reportResult() to
     * the owning task's thread controller.
     */
    private class Decoder implements Runnable {
        private String path;
        private AssetManager assets;
        private DecodedBitmap result;

        public Decoder(AssetManager assets, String path) {
            this.assets = assets;
            this.path = path;
        }

        @Override
        public void run() {
            // The fast path needs a path ending in ".png" and the global switch on; resources and
            // other formats use BitmapFactory.
            boolean isPng = this.path != null && this.path.endsWith(".png");
            RsError error = null;
            // Failures become RsError codes: "outOfMemory" for OutOfMemoryError, a thrown RsError
            // as is, and "error" for other Errors or a null result.
            if (!BitmapLoadTask.pngDecodeEnabled || !isPng) {
                try {
                    result = decodeBitmap();
                    if (result == null) {
                        error = new RsError("error", "Unknown error");
                    }
                } catch (OutOfMemoryError e) {
                    Log.error("BitmapLoadTask.OutOfMemory", "myPath=" + this.path + ", e...\n" + ThrowableUtil.getStackTraceText(e));
                    error = new RsError("outOfMemory", "Out of memory");
                } catch (RsError e) {
                    error = e;
                } catch (Error e) {
                    error = new RsError("error", Localizer.get("Error"), e.getMessage());
                }
            } else {
                // The PNG path handles OutOfMemoryError and IOException; each is reported to
                // ErrorReporter and Analytics with the path before becoming an RsError.
                try {
                    result = decodePng();
                } catch (OutOfMemoryError e) {
                    ErrorReporter.setString("path", this.path);
                    ErrorReporter.setString("e", e.getMessage());
                    ErrorReporter.report(new OutOfMemoryError("PNG load"));
                    error = new RsError("outOfMemory", "Out of memory png load");
                    error.setDetails(e.getMessage());
                    Map<String, String> map = new HashMap<>();
                    map.put("path", this.path);
                    Analytics.logEvent("bitmap_load_error_oom", map);
                } catch (IOException e) {
                    if (Features.debugReports) {
                        ErrorReporter.setString("myPath", this.path);
                        ErrorReporter.report(new IllegalStateException("Bitmap load error"));
                    }
                    error = new RsError("error", "Bitmap load error");
                    error.setDetails(e.getMessage());
                    Map<String, String> map = new HashMap<>();
                    map.put("path", this.path);
                    Analytics.logEvent("bitmap_load_error", map);
                }
            }
            // The lambda needs an effectively final copy, since error is reassigned above.
            RsError finalError = error;
            BitmapLoadTask.this.getThreadController().post(() -> reportResult(finalError));
        }

        /**
         * Строит инстанс DecodedTexture стандартно, без PNG fast path.
         * Возвращает DecodedBitmap или null.
         */
        private DecodedBitmap decodeBitmap() throws RsError {
            try {
                Bitmap bm = null;
                // Sources are tried in order: assets when useAssets is set, else the file path,
                // else the raw resource; resource tasks reach the third branch because their path
                // is null.
                if (BitmapLoadTask.this.useAssets) {
                    InputStream is = assets.open(this.path);
                    bm = BitmapFactory.decodeStream(is);
                    is.close();
                } else if (this.path != null) {
                    bm = BitmapFactory.decodeFile(this.path);
                } else if (BitmapLoadTask.this.context != null && BitmapLoadTask.this.resourceId != -1) {
                    InputStream is = BitmapLoadTask.this.context.getResources().openRawResource(BitmapLoadTask.this.resourceId);
                    bm = BitmapFactory.decodeStream(is);
                    is.close();
                } else {
                    throw new IllegalStateException("Unexpected input, myResourceId=" + BitmapLoadTask.this.resourceId + ", myPath=" + this.path);
                }

                // BitmapFactory returns null instead of throwing on undecodable data; a missing
                // file and an unreadable one (or resource) get different details.
                if (bm == null) {
                    if (this.path != null && !new File(this.path).exists()) {
                        RsError err = new RsError("error", Localizer.get("Landscape load error"));
                        err.setDetails("Bitmap file missing, myPath=" + this.path);
                        throw err;
                    } else {
                        Log.error("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + this.path);
                        RsError err = new RsError("error", Localizer.get("Landscape load error"));
                        err.setDetails("Bitmap is null, but file exists");
                        throw err;
                    }
                }

                // Once fromBitmap() has built the texture under this task's key, the Android
                // Bitmap is recycled and not used again.
                DecodedTexture decoded = TextureUtil.fromBitmap(bm, BitmapLoadTask.this.getKey());
                bm.recycle();
                return decoded;
            } catch (IOException e) {
                // An IOException from opening or closing a stream is logged and turned into a null
                // result, which run() reports as "Unknown error".
                Log.error("bitmap not found, path: \"" + this.path + "\"", e);
                return null;
            }
        }

        /**
         * PNG fast path: читаем 24-байтный заголовок для width/height и кладём байты в
         * DecodedBitmap через {@link DecodedBitmap#loadFromAssets} или {@link DecodedBitmap#loadFromFile}
         * в зависимости от {@code useAssets}. Если чего-то не хватило — бросаем IOException,
         * который поймает {@link #run()}.
         */
        private DecodedBitmap decodePng() throws IOException {
            InputStream is = null;
            byte[] header = new byte[24];
            // A read error is held here so the stream can be closed in finally before the
            // exception is rethrown below.
            IOException readError = null;

            try {
                if (this.path != null) {
                    if (BitmapLoadTask.this.useAssets) {
                        is = this.assets.open(this.path);
                    } else {
                        File file = new File(this.path);
                        is = new FileInputStream(file);
                    }
                } else if (BitmapLoadTask.this.context != null && BitmapLoadTask.this.resourceId != -1) {
                    is = BitmapLoadTask.this.context.getResources().openRawResource(BitmapLoadTask.this.resourceId);
                } else {
                    throw new IllegalStateException("Unexpected input, myResourceId=" + BitmapLoadTask.this.resourceId + ", myPath=" + this.path);
                }

                // Only the first 24 bytes are needed: the PNG signature plus the start of the IHDR
                // chunk, which holds width and height.
                is.read(header, 0, 24);
            } catch (IOException e) {
                readError = e;
                Log.error("PNG load error, path=" + this.path + ", e...\n" + e.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException closeError) {
                    Log.error("PNG load error, path=" + this.path + ", e...\n" + closeError.getMessage());
                }

            }

            if (readError != null) {
                throw readError;
            }

            // Width and height are big-endian 32-bit values at offsets 16 and 20. Masking with 255
            // stops sign extension, so bytes 00 00 00 FF give 255 rather than -1.
            int w = (header[16] & 255) << 24 | (header[17] & 255) << 16 | (header[18] & 255) << 8 | header[19] & 255;
            int h = (header[20] & 255) << 24 | (header[21] & 255) << 16 | (header[22] & 255) << 8 | header[23] & 255;
            // The buffer is sized from the header alone, before any pixel data is read.
            DecodedBitmap pixelBuffer = DecodedTexture.create(w, h, BitmapLoadTask.this.getKey());
            if (Log.debugEnabled) {
                Log.debug("BitmapManager.LOG, Before create pixelBuffer, path=" + this.path);
            }

            if (this.path == null) {
                throw new IllegalStateException("resources without myPath are not supported");
            } else {
                try {
                    if (BitmapLoadTask.this.useAssets) {
                        pixelBuffer.loadFromAssets(this.assets, this.path);
                    } else {
                        pixelBuffer.loadFromFile(this.path);
                    }
                } catch (IOException e) {
                    // If filling fails, the new buffer is released under the task key before the
                    // exception is rethrown, and result stays null.
                    pixelBuffer.release(BitmapLoadTask.this.getKey());
                    throw e;
                }

                return pixelBuffer;
            }
        }

        /**
         * Передаёт результат декодирования в onLoadFinish().
         */
        private Unit reportResult(RsError error) {
            // Runs on the thread controller; returning null satisfies the Unit type the posted
            // lambda needs.
            BitmapLoadTask.this.onLoadFinish(this.result, error);
            return null;
        }
    }
}
