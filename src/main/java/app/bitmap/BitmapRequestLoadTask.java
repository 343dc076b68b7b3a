/*
 * Lets one caller obtain a bitmap through BitmapManager while sharing any load already in flight
 * for the same key. doStart() counts a request and finishes at once if the manager already holds
 * the bitmap. Otherwise startLoad() runs on the main thread and subscribes to the key's running
 * BitmapLoadTask, reuses a bitmap that arrived meanwhile, or starts a new load. The listener
 * copies the load's pixels and error and completes this task on its own thread. releaseBitmap()
 * gives back the request counted at start, and cancellation calls it itself.
 */
package app.bitmap;

import android.content.Context;

import kotlin.Unit;

import app.core.AppHost;
import app.core.Log;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.StringUtil;

/**
 * Task for loading bitmap requested by its resourceId or by path through BitmapManager.
 * It prevents loading the same bitmap simultaneously several times.
 */
public class BitmapRequestLoadTask extends LoadTask {
    private String path;
    private int resourceId = -1;
    private Context context;
    private DecodedBitmap bitmap;
    private BitmapLoadTask loadTask;
    private boolean fromAssets;
    /**
     * Reads the finished load's pixels inside the finish signal, since the load clears them right
     * after done(); completion is then posted to this task's own thread.
     */
    private EventListener<Event> loadListener = (event) -> {
        if (isCancelled()) return;
        if (Log.debugEnabled) {
            Log.debug("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + getName() + ", cancelled=" + ((BitmapLoadTask)((TaskEvent)event).getTask()).isCancelled() + ", task=" + StringUtil.instance.formatHashCode(((BitmapLoadTask)((TaskEvent)event).getTask()).hashCode()));
        }

        ((BitmapLoadTask)((TaskEvent)event).getTask()).onFinishSignal.remove(this.loadListener);
        // A cancelled load delivers no pixels, so this request fails with "Cancelled".
        if (((BitmapLoadTask)((TaskEvent)event).getTask()).isCancelled()) {
            this.errorFinish(new RsError("error", "Cancelled"));
        } else {
            final DecodedBitmap pixelBuffer = ((BitmapLoadTask)((TaskEvent)event).getTask()).getPixelBuffer();
            final RsError error = ((BitmapLoadTask)((TaskEvent)event).getTask()).getError();
            if (error == null && pixelBuffer == null) {
                throw new IllegalStateException("PixelBuffer is null with no error, " + "myPath=" + this.path);
            }

            // If this task was cancelled before the posted job ran, it neither fails nor
            // completes.
            this.getThreadController().post(() -> {
                this.loadTask = null;
                this.bitmap = pixelBuffer;
                if (error != null) {
                    this.errorFinish(error);
                } else if (this.isCancelled()) {
                } else {
                    this.done();
                }
                return null;
            });
        }
    };
    private Unit startLoad() {
        if (isCancelled()) {
            return null;
        } else {
            // Reusing a running load is what keeps the same key from being decoded twice; this
            // runs on the main thread, where this class starts its loads.
            BitmapLoadTask task = this.findLoadTask();
            if (task != null) {
                task.onFinishSignal.add(this.loadListener);
                this.loadTask = task;
            } else {
                // Covers a load that finished between doStart() and this job: the entry now holds
                // the bitmap, and the request counted in doStart() keeps it alive.
                this.bitmap = BitmapManager.getInstance().getBitmapForPath(this.path, this.fromAssets);
                if (this.bitmap != null) {
                    this.getThreadController().post(() -> {
                        return finishTask();
                    });
                } else {
                    if (this.path != null) {
                        task = new BitmapLoadTask(this.path, this.fromAssets);
                    } else {
                        if (this.context == null) {
                            throw new IllegalStateException("Unexpected input, myPath=" + this.path + ", myContext=" + this.context);
                        }

                        task = new BitmapLoadTask(this.context, this.resourceId);
                    }

                    // The listener is attached before start(), so even a load that fails at once
                    // is not missed.
                    task.onFinishSignal.add(this.loadListener);
                    this.loadTask = task;
                    this.loadTask.start();
                }
            }

            return null;
        }
    }

    public BitmapRequestLoadTask(Context context, int resourceId, String name) {
        this.context = context;
        this.resourceId = resourceId;
        this.setName("" + name + "-resourceId=" + resourceId);
    }

    public BitmapRequestLoadTask(String path, boolean fromAssets, String name) {
        this.path = path;
        this.fromAssets = fromAssets;
        this.setName(name + "-path=" + path);
    }

    private final Unit finishTask() {
        this.done();
        return null;
    }

    private final BitmapLoadTask findLoadTask() {
        return this.resourceId != -1 ? BitmapManager.getInstance().getTaskForResource(this.context, this.resourceId) : BitmapManager.getInstance().getTaskForPath(this.path, this.fromAssets);
    }

    /**
     * Despite the name, this counts a request with the manager as well as returning any cached
     * bitmap.
     */
    private final DecodedBitmap getBitmapFromCache() {
        return this.resourceId != -1 ? BitmapManager.getInstance().requestResource(this.context, this.resourceId) : BitmapManager.getInstance().requestPath(this.path, this.fromAssets);
    }

    /**
     * Only unsubscribes. The shared load keeps running for other requests, and the manager cancels
     * it once the last request is released.
     */
    private final Unit cancelLoadTask() {
        if (this.loadTask != null) {
            LoadTask task = this.loadTask;
            task.onFinishSignal.remove(this.loadListener);
            this.loadTask = null;
        }

        return null;
    }

    @Override
    protected void doCancel() {
        if (Log.debugEnabled) {
            Log.debug("BitmapRequestLoadTask.doCancel(), " + this.getName());
        }

        // Detaching is posted to the main thread, where the listener was attached, while the
        // request count is given back at once.
        AppHost.getInstance().mainThread.post(() -> cancelLoadTask());
        this.releaseBitmap();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        if (Log.debugEnabled) {
            Log.debug("BitmapRequestLoadTask.doFinish(), " + this.getName());
        }

    }

    @Override
    protected void doStart() {
        if (Log.debugEnabled) {
            Log.debug("BitmapRequestLoadTask.doStart(), " + this.getName());
        }

        this.bitmap = this.getBitmapFromCache();
        if (this.bitmap != null) {
            this.done();
        } else {
            AppHost.getInstance().mainThread.post(() -> startLoad());
        }

    }

    public DecodedBitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Gives back the request counted in doStart(). After this the manager may release the bitmap,
     * so the reference is dropped here too.
     */
    public void releaseBitmap() {
        if (this.resourceId != -1) {
            BitmapManager.getInstance().releaseResource(this.context, this.resourceId);
        } else {
            BitmapManager.getInstance().releasePath(this.path, this.fromAssets);
        }

        this.bitmap = null;
    }

    @Override
    public String toString() {
        return super.toString() + ", myPath=" + this.path;
    }
}
