/*
 * Fetches an appdata file from the appdata server into local storage, then decodes it into the
 * texture given at construction. Each start or retry builds a fresh CompositeTask in myLoadTask.
 * Its first child is a LazyLoadTask, which builds through the app executor a group holding the
 * download manager's prepare task and then the file download. When the download finishes it
 * records the local file path in myBitmapPath. Once the lazy child succeeds, a bitmap load task
 * for that path is added to the same composite. The composite's finish ends this task with done or
 * errorFinish; cancelling tears the chain down.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import app.core.AppHost;
import app.core.Log;
import app.bitmap.BitmapRequestLoadTask;
import app.bitmap.DecodedBitmap;
import lib.android.download.DownloadManager;
import lib.android.download.FileDownloadTask;
import app.core.platform.device.MemoryMonitor;
import app.render.AsyncTask;
import app.render.BaseTexture;

import rs.lib.mp.RsError;
import rs.lib.mp.task.LazyLoadTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.PathUtils;

import yo.lib.model.server.AppdataServer;

/**
 * Downloads an image to the app files folder (with an alternative file in a cache folder),
 * then loads a bitmap and sets it to the passed texture.
 */
public class AppdataTextureDownloadTask extends AsyncTask {

    /**
     * Outer task of the current attempt; null when none is running, after it finishes, or after
     * cancel.
     */
    private CompositeTask myLoadTask;
    private String myServerPath;
    /**
     * Local file path written by onDownloadFinish and read by the bitmap task that afterMainFinish
     * creates; it is not set if the download was cancelled or failed.
     */
    private String myBitmapPath;

    protected AppdataTextureDownloadTask(BaseTexture texture, String serverPath) {
        super(texture);
        this.myServerPath = serverPath;
    }

    /**
     * On cancel or failure the texture is left untouched; only a successful decode hands the
     * bitmap and its file path to the texture.
     */
    private void applyDownloadedPixels(BitmapRequestLoadTask bitmapTask, TaskEvent event) {
        DecodedBitmap bitmap = bitmapTask.getBitmap();
        if (bitmapTask.isCancelled()) {
            return;
        }
        if (!bitmapTask.isSuccess()) {
            return;
        }

        this.myBaseTexture.setPixelBuffer(bitmap, this.myBitmapPath, false);
    }

    /**
     * Added to myLoadTask rather than started on its own, so the outer composite's finish waits
     * for the decode and reports its result.
     */
    private void afterMainFinish() {
        BitmapRequestLoadTask bitmapTask = new BitmapRequestLoadTask(myBitmapPath, false, myBaseTexture.getTextureManager().getRenderer().rendererName);
        bitmapTask.onFinishCallback = (event) -> applyDownloadedPixels(bitmapTask, event);
        myLoadTask.add(bitmapTask);
    }

    private void bitmapReadyOnDisk(FileDownloadTask task) {
        myBitmapPath = task.file.getPath();
    }

    /**
     * For serverPath "x/y.png" the URL is the server base URL followed by that path. The local
     * copy goes to appdata/x/y.png (after normalizing) under the app files folder, and the same
     * relative path under the storage folder is set as the alternative file.
     */
    private FileDownloadTask createDownloadTask() {
        String url = AppdataServer.serverUrl + this.myServerPath;
        String relativePath = PathUtils.normalizePath("appdata/" + this.myServerPath);
        Context context = AppHost.getInstance().getContext();
        File cacheFile = new File(context.getFilesDir(), relativePath);
        File publicCacheFile = new File(MemoryMonitor.getStorageDir(context), relativePath);
        FileDownloadTask task = new FileDownloadTask(url, cacheFile);
        task.setAltFile(publicCacheFile);

        // Starting this task does not fetch anything by itself; it hands the task to the shared
        // download manager's queue.
        task.onStartSignal.add(e -> DownloadManager.getInstance().enqueue(task));
        task.onFinishCallback = (event) -> onDownloadFinish(task, event);
        return task;
    }

    private void onDownloadFinish(FileDownloadTask task, TaskEvent event) {
        Log.debug("downloadTask=" + task);
        if (task.isCancelled()) {
            return;
        }
        if (task.getError() != null) {
            return;
        }
        bitmapReadyOnDisk(task);
    }

    private void onLoadTaskFinish(TaskEvent event) {
        // The field is cleared before any check so a later doCancel finds nothing to cancel; a
        // cancelled run ends with neither done nor errorFinish.
        LoadTask loadTask = this.myLoadTask;
        this.myLoadTask = null;
        RsError error = loadTask.getError();
        if (loadTask.isCancelled()) {
            return;
        }
        if (error != null) {
            errorFinish(error);
            return;
        }
        done();
    }

    private LoadTask buildLoadTask() {
        CompositeTask group = new CompositeTask();
        group.setName("AppdataTextureDownloadTask.c");

        LoadTask task;
        task = DownloadManager.getInstance().getPrepareTask();
        group.add(task, false, "successive");
        task = createDownloadTask();
        group.add(task, false, "successive");

        return group;
    }

    /**
     * If the lazy group did not succeed, no bitmap task is added, and the outer composite finishes
     * with only the lazy child's outcome.
     */
    private void onPrepareFinish(LazyLoadTask task, TaskEvent event) {
        if (!task.isSuccess()) {
            return;
        }

        afterMainFinish();
    }

    private void load() {
        this.myLoadTask = new CompositeTask();
        myLoadTask.setName("AppdataTextureDownloadTask.myLoadTask");
        this.myLoadTask.onFinishCallback = (event) -> onLoadTaskFinish(event);

        LazyLoadTask task = new LazyLoadTask(AppHost.getInstance().getExecutor(), () -> buildLoadTask());

        task.onFinishCallback = (event) -> onPrepareFinish(task, event);
        myLoadTask.add(task);
        this.myLoadTask.start();
    }

    @Override
    protected void doCancel() {
        // Only a running composite is cancelled, but the reference is dropped in every case so the
        // next load starts from nothing.
        if (this.myLoadTask != null) {
            if (this.myLoadTask.isRunning()) {
                this.myLoadTask.cancel();
            }
            this.myLoadTask = null;
        }
    }

    @Override
    protected void doRetry(boolean hard) {
        // The hard flag is ignored: a retry repeats the whole chain, including the prepare task
        // and the download.
        load();
    }

    @Override
    protected void doStart() {
        load();
    }

    /**
     * Factory handed to the texture through setLoadTaskBuilder; each create call yields a new task
     * bound to the same texture and server path, so every attempt starts with empty state.
     */
    public static class Builder extends AsyncTask.TaskFactory {

        private final BaseTexture myTexture;
        private final String myServerPath;

        public Builder(BaseTexture texture, String serverPath) {
            this.myTexture = texture;
            this.myServerPath = serverPath;
        }

        @Override
        public AsyncTask create() {
            return new AppdataTextureDownloadTask(this.myTexture, this.myServerPath);
        }
    }

}
