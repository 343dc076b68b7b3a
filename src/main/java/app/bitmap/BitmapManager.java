/*
 * Keeps a reference-counted cache of decoded bitmaps keyed by source. Callers add a request per
 * key with requestPath()/requestResource() and give it back with releasePath()/releaseResource().
 * BitmapLoadTask links itself to the key's entry through onLoadTaskStart() and hands over its
 * pixels through onLoadTaskFinish(). An entry keeps its bitmap only while its count is above zero:
 * when the last request goes, a running load is cancelled on the main thread, the pixels are
 * released and the entry is removed. init() must run before getInstance() returns anything.
 */
package app.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.core.AppHost;
import app.core.Log;

import rs.lib.mp.ErrorReporter;

public class BitmapManager {
    /**
     * Set only by init(); a second init() replaces the manager and drops its entries.
     */
    private static BitmapManager instance;
    /**
     * One entry per key. An entry lives from its first request until its count returns to zero, or
     * until a finished load finds no requests left.
     */
    private Map<String, BitmapItem> items = new HashMap<>();
    private Context context;

    private BitmapManager(Context context) {
        this.context = context;
    }

    /**
     * Asset paths are prefixed so the same relative path used as an asset and as a file gets
     * separate entries: ("a.png", true) gives "assets:a.png", while ("a.png", false) gives
     * "a.png".
     */
    public static String toKey(String path, boolean assets) {
        return assets ? "assets:" + path : path;
    }

    public static String resourceKey(int resourceId) {
        return "res:" + resourceId;
    }

    public static BitmapManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new BitmapManager(context);
    }

    /**
     * Gives back one request. An unknown key or a count already below 1 is only logged, so an
     * extra release cannot drive the count negative. Example: two requests and one release leave
     * count 1 and keep the bitmap; the second release reaches 0 and tears the entry down.
     */
    private void releaseBitmap(String key) {
        BitmapManager.BitmapItem item = this.items.get(key);
        if (item == null) {
            Log.error("item is null, key=" + key);
        } else if (item.requestCount < 1) {
            StringBuilder message = new StringBuilder();
            Log.error(message.append("BitmapManager.releaseBitmap(), unexpected requestCount=").append(item.requestCount).append(", key=").append(key).toString());
        } else {
            item.requestCount--;
            if (Log.debugEnabled) {
                StringBuilder message = new StringBuilder();
                Log.debug(message.append("releaseBitmap(), key=").append(key).append(", counter=").append(item.requestCount).append(", item.task=").append(item.task).append(", item.bitmap=").append(item.bitmap).toString());
            }

            // At zero the entry is removed right away. A load that is still running is either
            // cancelled by the posted job, or finishes first, finds no entry in onLoadTaskFinish()
            // and releases its own pixels.
            if (item.requestCount == 0) {
                BitmapLoadTask taskCopy;
                if (item.task != null) {
                    Log.debug("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=" + key);
                    taskCopy = item.task;
                    // Cancelling is deferred to the main thread; the task may have finished by
                    // then, hence the isRunning() check.
                    AppHost.getInstance().mainThread.post(() -> {
                        String message = "BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key;
                        Log.debug(message + ", task.isRunning()=" + taskCopy.isRunning());
                        if (taskCopy.isRunning()) {
                            taskCopy.cancel();
                        }

                        return null;
                    });
                }

                if (item.bitmap != null) {
                    DecodedBitmap bitmap = item.bitmap;
                    if (bitmap != null) {
                        bitmap.release(key);
                        if (Log.debugEnabled) {
                            StringBuilder message = new StringBuilder();
                            Log.debug(message.append("bitmap released ").append(item.bitmap.getWidth()).append("x").append(item.bitmap.getHeight()).append(", ").append(item.bitmap.getWidth() * item.bitmap.getHeight() * 4 / 1000 / 1000).append(" MB, key=").append(key).toString());
                        }
                    }

                    item.bitmap = null;
                }

                this.items.remove(key);
            }
        }
    }

    /**
     * Debug dump of each key with its count, e.g. "assets:a.png(2) res:5(1) ", in HashMap order.
     */
    public String describe() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, BitmapItem> entry : this.items.entrySet()) {
            BitmapManager.BitmapItem item = entry.getValue();
            builder.append(entry.getKey() + "(" + item.requestCount + ") ");
        }

        return builder.toString();
    }

    public synchronized BitmapLoadTask getTaskForResource(Context context, int resourceId) {
        String key = BitmapManager.resourceKey(resourceId);
        BitmapManager.BitmapItem item = this.items.get(key);
        return item == null ? null : item.task;
    }

    public synchronized BitmapLoadTask getTaskForPath(String path, boolean assets) {
        String key = BitmapManager.toKey(path, assets);
        BitmapManager.BitmapItem item = this.items.get(key);
        return item == null ? null : item.task;
    }

    /**
     * Unlike getBitmapForPath(), this treats a cached bitmap that is already released as a broken
     * state and throws.
     */
    public synchronized DecodedBitmap getBitmapForResource(Context context, int resourceId) {
        String key = BitmapManager.resourceKey(resourceId);
        BitmapManager.BitmapItem item = this.items.get(key);
        if (item == null) {
            return null;
        } else {
            DecodedBitmap bitmap = item.bitmap;
            if (bitmap != null && bitmap.isReleased()) {
                ErrorReporter.setString("key", key);
                throw new IllegalStateException("PixelBuffer released");
            } else {
                return item.bitmap;
            }
        }
    }

    /**
     * Lookup only: the count is unchanged, so the bitmap stays alive only as long as other
     * requests hold the entry.
     */
    public synchronized DecodedBitmap getBitmapForPath(String path, boolean assets) {
        String key = BitmapManager.toKey(path, assets);
        BitmapManager.BitmapItem item = this.items.get(key);
        return item == null ? null : item.bitmap;
    }

    /** Looks a cached bitmap up and counts the request in one step; null when none is cached. */
    public synchronized DecodedBitmap requestCachedPath(String path, boolean assets) {
        DecodedBitmap bitmap = getBitmapForPath(path, assets);
        if (bitmap != null) requestPath(path, assets);
        return bitmap;
    }

    /**
     * Resource counterpart of requestCachedPath(); it can also throw when the cached bitmap was
     * released.
     */
    public synchronized DecodedBitmap requestCachedResource(Context context, int resourceId) {
        DecodedBitmap bitmap = getBitmapForResource(context, resourceId);
        if (bitmap != null) requestResource(context, resourceId);
        return bitmap;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean hasItems() {
        return this.items.size() != 0;
    }

    /**
     * Called by BitmapLoadTask.onLoadFinish() once a load has finished, whether cancelled, failed
     * or successful.
     */
    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        String key = task.getKey();
        if (Log.debugEnabled) {
            StringBuilder message = new StringBuilder();
            Log.debug(message.append("BitmapManager.onLoadTaskFinish(), key=").append(key).append(", task.cancelled=").append(task.isCancelled()).toString());
        }

        BitmapManager.BitmapItem item = this.items.get(key);
        DecodedBitmap bitmap = task.getPixelBuffer();
        // Cancelled or failed loads leave the item's pixels alone; releaseBitmap or the task has
        // already dealt with them. A failed load is no longer the item's task.
        if (task.getError() != null && item != null && item.task == task) {
            item.task = null;
        } else if (!task.isCancelled() && task.getError() == null) {
            // Successful load: a missing bitmap is only reported, and a released one throws. A
            // bitmap with no entry, or with no requests left, is released because nobody can claim
            // it.
            if (bitmap == null) {
                ErrorReporter.setString("key", key);
                ErrorReporter.report(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
            } else if (bitmap.isReleased()) {
                ErrorReporter.setString("key", key);
                throw new IllegalStateException("bitmap is released");
            } else if (item == null) {
                bitmap.release(key);
            } else {
                // While requests remain, the entry adopts the bitmap, and later
                // requestPath()/requestResource() calls return it directly.
                item.task = null;
                if (item.requestCount == 0) {
                    bitmap.release(key);
                    if (Log.debugEnabled) {
                        StringBuilder message = new StringBuilder();
                        Log.debug(message.append("bitmap released ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight()).append(", ").append(bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000).append(" MB, key=").append(key).toString());
                    }

                    this.items.remove(key);
                } else {
                    item.bitmap = bitmap;
                }
            }
        }
    }

    /**
     * An entry normally exists because a request created it before the load started. Without one,
     * the task is only logged and stays unlinked, so other requests cannot share it.
     */
    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String key = task.getKey();
        if (Log.debugEnabled) {
            StringBuilder message = new StringBuilder();
            Log.debug(message.append("BitmapManager.onLoadTaskStart(), key=").append(key).toString());
        }

        BitmapManager.BitmapItem item = this.items.get(key);
        if (item == null) {
            Log.warn("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
        } else {
            item.task = task;
        }
    }

    public synchronized void releaseResource(Context context, int resourceId) {
        this.releaseBitmap(BitmapManager.resourceKey(resourceId));
    }

    public synchronized void releasePath(String path, boolean assets) {
        this.releaseBitmap(BitmapManager.toKey(path, assets));
    }

    /**
     * Creates the entry on first use and counts one request. The returned bitmap is null while
     * nothing is cached, e.g. while a load is still running.
     */
    public synchronized DecodedBitmap requestResource(Context context, int resourceId) {
        String key = BitmapManager.resourceKey(resourceId);
        BitmapManager.BitmapItem item = this.items.get(key);
        if (item == null) {
            item = new BitmapManager.BitmapItem();
            this.items.put(key, item);
        }
        ++item.requestCount;
        if (Log.debugEnabled) {
            StringBuilder message = new StringBuilder();
            Log.debug(message.append("requestBitmap(), resourceId=").append(resourceId).append(", counter=").append(item.requestCount).toString());
        }

        return item.bitmap;
    }

    /**
     * Path version of requestResource(). Each call must be matched by one releasePath() with the
     * same path and assets flag, since both form the key.
     */
    public synchronized DecodedBitmap requestPath(String path, boolean assets) {
        String key = BitmapManager.toKey(path, assets);
        BitmapManager.BitmapItem item = this.items.get(key);
        if (item == null) {
            item = new BitmapManager.BitmapItem();
            this.items.put(key, item);
        }

        ++item.requestCount;
        if (Log.debugEnabled) {
            StringBuilder message = new StringBuilder();
            Log.debug(message.append("requestBitmap(), path=").append(path).append(", counter=").append(item.requestCount).toString());
        }

        return item.bitmap;
    }

    /**
     * Entry state: the running load (null when there is none), the cached bitmap (null until a
     * load succeeds), and how many requests hold the entry.
     */
    private static class BitmapItem {
        public BitmapLoadTask task = null;
        public DecodedBitmap bitmap = null;
        public int requestCount = 0;
    }
}
