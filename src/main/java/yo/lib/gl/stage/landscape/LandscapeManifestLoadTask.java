/*
 * Resolves a landscape id to its manifest and stores it in LandscapeInfoCollection. Local ids and
 * content URLs are read directly by a LandscapeManifestDiskLoadTask. Any other id is reduced to a
 * short id and its manifest is downloaded into the local landscape path; a successful download
 * then queues a disk task on that path. Only a successful disk load updates the collection.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import landscape.url.LandscapeUrls;

import lib.android.download.FileDownloadTask;

import rs.lib.mp.Features;
import rs.lib.mp.event.Event;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

/**
 * Load landscape manifest, using landscape ID.
 */
public class LandscapeManifestLoadTask extends CompositeTask {

    private String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        this.landscapeId = landscapeId;
        setUserCanRetryAfterError(true);
    }

    private void onDiskLoadFinished(Event event) {
        LandscapeManifestDiskLoadTask task = (LandscapeManifestDiskLoadTask) ((TaskEvent)event).getTask();
        // A failed disk load leaves the collection unchanged.
        if (!task.isSuccess()) {
            return;
        }
        onManifestLoaded(task.getResult(), task.getUrl());
    }

    private void addDiskLoadTask(Uri uri) {
        LoadTask task = new LandscapeManifestDiskLoadTask(uri);
        task.onFinishSignal.add(event -> onDiskLoadFinished(event));
        add(task, false, "successive");
    }

    private void afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl());
    }

    private void onDownloadFinished(FileDownloadTask downloadTask, TaskEvent signal) {
        // A failed download queues no disk task.
        if (!downloadTask.isSuccess()) {
            return;
        }
        afterDownload();
    }

    private Uri composeLandscapeDirUrl() {
        String shortId = PhotoLandscape.parseShortId(landscapeId);
        // Builds the same local path that the download writes to and doRetry removes, as a file:
        // Uri.
        return Uri.parse(LandscapeInfo.FILE_SCHEME_PREFIX + new File(LandscapeUrls.getLocalLandscapePath(shortId)).getAbsolutePath());
    }

    private void load(boolean continueAfterCrash) {
        // Local and content ids skip the download and are read in place.
        if(LandscapeInfo.isLocal(landscapeId)){
            addDiskLoadTask(Uri.parse(landscapeId));
            return;
        }

        if(LandscapeInfo.isContentUrl(landscapeId)){
            addDiskLoadTask(Uri.parse(landscapeId));
            return;
        }

        String shortId = PhotoLandscape.parseShortId(landscapeId);
        boolean cacheable = Features.cacheable;
        String url = LandscapeUrls.getFileUrl(shortId, LandscapeInfo.MANIFEST_FILE_NAME);

        File file = new File(LandscapeUrls.getLocalLandscapePath(shortId));
        FileDownloadTask downloadTask = new FileDownloadTask(url, file);
        downloadTask.continueAfterCrash = continueAfterCrash;
        downloadTask.onFinishCallback = signal -> onDownloadFinished(downloadTask, signal);
        add(downloadTask, false, "successive");
    }

    private void onManifestLoaded(LandscapeManifest manifest, Uri uri) {
        // An unknown id gets a new info entry registered first, so the manifest is always stored.
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        if (info == null) {
            info = new LandscapeInfo(landscapeId);
            LandscapeInfoCollection.put(info);
        }
        info.setManifest(manifest);
        // Content Uris have no local path; for file Uris the path is the Uri text with the file
        // scheme prefix removed.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            //set local path
            String localPath = uri.toString();
            localPath = localPath.replace(LandscapeInfo.FILE_SCHEME_PREFIX, "");
            info.setLocalPath(localPath);
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        load(false);
    }

    @Override
    protected void doRetry(boolean continueAfterCrash) {
        // Removes the local landscape path before reloading; File.delete on a directory only
        // succeeds when the directory is empty, and its result is ignored.
        Uri parent = composeLandscapeDirUrl();
        File file = new File(parent.getPath());
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        load(continueAfterCrash);
    }

    public String getLandscapeId() {
        return this.landscapeId;
    }
}
