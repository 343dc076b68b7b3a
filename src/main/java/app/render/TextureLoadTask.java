/*
 * Loads the pixels for a BaseTexture on the GL thread and finishes once the texture holds them.
 * doStart first reuses an existing pixel buffer or a bitmap cached by BitmapManager, and otherwise
 * starts a BitmapRequestLoadTask and waits on its finish signal. The listener checks the renderer,
 * cancellation, error and bitmap in that order, then prepares the bitmap and hands it to the
 * texture as its pixel buffer. pendingLoad is the state shared by doStart, the listener and
 * doCancel, which detaches the listener and cancels the request.
 */
package app.render;

import android.content.Context;

import app.core.Log;
import app.bitmap.BitmapManager;
import app.bitmap.BitmapRequestLoadTask;
import app.bitmap.DecodedBitmap;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;

public class TextureLoadTask extends AsyncTask {

    /**
     * Each create() call returns a new task for the same BaseTexture, so a texture can be reloaded
     * with a fresh task.
     */
    public static class TextureLoadTaskFactory extends TaskFactory {
        private final BaseTexture baseTexture;

        public TextureLoadTaskFactory(BaseTexture baseTexture) {
            this.baseTexture = baseTexture;
        }

        @Override
        public AsyncTask create() {
            return new TextureLoadTask(baseTexture);
        }
    }

    /**
     * Captured at construction, and its rendererName tags the bitmap requests made in doStart; the
     * listener looks the renderer up again instead of using this field.
     */
    private GlRenderer renderer;
    /**
     * In-flight bitmap request: set in doStart, and cleared by the listener or doCancel, so it is
     * null whenever nothing is outstanding.
     */
    private BitmapRequestLoadTask pendingLoad;

    @Override
    protected void doFinish(TaskEvent ev) {
    }

    private final EventListener<Event> loadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Cleared first so that a later doCancel does not try to cancel a request that has
            // already finished.
            pendingLoad = null;
            if (isCancelled()) {
                Log.error("onBitmapLoadFinish, this task cancelled");
            }
            BitmapRequestLoadTask task = (BitmapRequestLoadTask) ((TaskEvent) e).getTask();
            // The listener detaches itself, so it runs only once per request.
            task.onFinishSignal.remove(this);

            // The renderer is fetched again at finish time because it may be missing or disposed
            // by now; in either case the state is reported, the bitmap is released and the task
            // ends with an error.
            GlRenderer renderer = myBaseTexture.getTextureManager().getRenderer();
            if (renderer == null) {
                ErrorReporter.setString("key", "name=" + getName());
                ErrorReporter.setBoolean("myIsCancelled", isCancelled());
                ErrorReporter.setBoolean("myIsDisposed", isDisposed());
                ErrorReporter.report(new IllegalStateException("PixiRenderer is null, skipped"));
                task.releaseBitmap();
                errorFinish(new RsError("error", "renderer is null"));
                return;
            }
            if (renderer.isDisposed()) {
                ErrorReporter.setString("key", "name=" + getName());
                ErrorReporter.setBoolean("myIsCancelled", isCancelled());
                ErrorReporter.setBoolean("myIsDisposed", isDisposed());
                ErrorReporter.report(new IllegalStateException("PixiRenderer is already disposed, skipped"));
                task.releaseBitmap();
                errorFinish(new RsError("error", "renderer is null"));
                return;
            }

            // A cancelled request cancels this task as well, instead of failing it.
            if (task.isCancelled()) {
                cancel();
                return;
            }
            if (task.getError() != null) {
                errorFinish(task.getError());
                return;
            }
            DecodedBitmap bitmap = task.getBitmap();
            // A request that finished without an error or a cancellation but still has no bitmap
            // is logged with its full state and fails the task.
            if (bitmap == null) {
                String message = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, path=" + myBaseTexture.getPath() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished();
                Log.error(message);
                task.releaseBitmap();
                errorFinish(new RsError("error", message));
                return;
            }
            // The texture no longer needs these pixels, so the bitmap is released.
            if (myBaseTexture.isDisposed() || myBaseTexture.getPixelBuffer() != null) {
                task.releaseBitmap();
                done();
                return;
            }
            // Uploading needs a GL thread controller, so the task throws after recording its name
            // and label for the error report.
            if (getThreadController() == null) {
                ErrorReporter.setString("name", getName());
                ErrorReporter.setString("label", getLabel());
                throw new IllegalStateException("glThreadController is null");
            }
            uploadPixels(bitmap);
            done();
        }
    };

    /**
     * Defaults to a persistent texture with filtering -1.
     */
    public TextureLoadTask(GlRenderer renderer, String path) {
        this(renderer, path, true);
    }

    public TextureLoadTask(GlRenderer renderer, String path, boolean persistent) {
        this(renderer, path, persistent, -1);
    }

    public TextureLoadTask(GlRenderer renderer, String path, boolean persistent, int filtering) {
        // The superclass receives the texture the renderer creates for this path, and construction
        // throws unless the thread controller accepts the current thread.
        super(renderer.loadTextureFromFile(path, persistent, filtering));
        setName(path);
        this.renderer = renderer;
        if (!getThreadController().isValidThread()) {
            throw new RuntimeException("main thread, path=" + path);
        }
    }

    public TextureLoadTask(GlRenderer renderer, Context context, int resourceId, int filtering) {
        super(renderer.loadTexture(context, resourceId, filtering));
        setName("resource:" + resourceId);
        this.renderer = renderer;
        if (!getThreadController().isValidThread()) {
            throw new RuntimeException("main thread, resourceId=" + resourceId);
        }
    }

    /**
     * Unlike the other constructors, this one skips the thread check and leaves it to doStart.
     */
    public TextureLoadTask(BaseTexture baseTexture) {
        super(baseTexture);
        setName(baseTexture.getPath());
        this.renderer = baseTexture.getTextureManager().getRenderer();
    }

    /**
     * prepare() is called on the bitmap before it becomes the texture's pixel buffer.
     */
    private void uploadPixels(DecodedBitmap bitmap) {
        bitmap.prepare();
        myBaseTexture.setPixelBuffer(bitmap);
    }

    @Override
    protected void doCancel() {
        // The field is read into a local, and then the listener is removed before the request is
        // cancelled, so the cancellation does not run the finish logic.
        LoadTask load = pendingLoad;
        if (load != null) {
            load.onFinishSignal.remove(loadListener);
            pendingLoad.cancel();
            pendingLoad = null;
        }
    }

    @Override
    protected void doStart() {
        if (!getThreadController().isValidThread()) {
            throw new RuntimeException("main thread, expecting GL thread");
        }
        if (Log.verbose) Log.info("SimpleTextureLoadTask.doStart(), path=" + myBaseTexture.getPath() + ", resourceId=" + myBaseTexture.getResourceId());
        // A texture that already holds pixels finishes at once without any request.
        if (myBaseTexture.getPixelBuffer() != null) {
            done();
            return;
        }
        String path = myBaseTexture.getPath();
        boolean assetsPath = myBaseTexture.isAssetsPath();
        Context context = myBaseTexture.getContext();
        int resourceId = myBaseTexture.getResourceId();
        // A path takes precedence over a resource id. A resource needs both a context and an id
        // other than -1, and with neither the task throws.
        if (path != null) {
            // Counted like a request, as the texture gives the pixels back when it drops them.
            DecodedBitmap bitmap = BitmapManager.getInstance().requestCachedPath(path, assetsPath);
            if (bitmap != null) {
                uploadPixels(bitmap);
                done();
                return;
            }
            // On a cache miss a new request is created and tagged with the renderer's name.
            pendingLoad = new BitmapRequestLoadTask(path, assetsPath, renderer.rendererName);
        } else if (context != null && resourceId != -1) {
            DecodedBitmap bitmap = BitmapManager.getInstance().requestCachedResource(context, resourceId);
            if (bitmap != null) {
                uploadPixels(bitmap);
                done();
                return;
            }
            pendingLoad = new BitmapRequestLoadTask(context, resourceId, renderer.rendererName);
        } else {
            throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + resourceId);
        }
        // The listener is attached before start(), so a finish signal raised during start() is not
        // missed.
        pendingLoad.onFinishSignal.add(loadListener);
        pendingLoad.start();
    }
}
