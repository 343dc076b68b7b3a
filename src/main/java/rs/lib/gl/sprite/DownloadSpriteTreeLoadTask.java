/*
 * Looks for all three season files first under dir and then under the fallback folder, and loads
 * from the first that has them. When neither has them, it downloads the three files into
 * dir/seasonId as one composite task and then loads from dir. loadFrom points the inherited path
 * at the chosen folder, fires onFileReady and then runs the parent's load. downloadTask holds the
 * running download so that cancelling can stop it.
 */
package rs.lib.gl.sprite;

import java.io.File;

import app.render.GlRenderer;
import lib.android.download.FileDownloadTask;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.CompositeTask;

/**
 * Loads the sprite tree of a season from the folder dir/seasonId. When its files are neither there
 * nor in the fallback folder, they are downloaded there first, from baseUrl/seasonId/, asking for
 * the given version of the files. onFileReady fires once the files are on disk.
 */
public class DownloadSpriteTreeLoadTask extends SpriteTreeLoadTask {
    /**
     * A folder counts as having the files only when each of these three is there.
     */
    private static final String[] FILES = {"tree.json", "atlas.json", "atlas.png"};

    public final Signal<Event> onFileReady = new Signal<>();

    private final String seasonId;
    private final int fileVersionIndex;
    private final File dir;
    private final String baseUrl;
    private File fallbackDir;
    private CompositeTask downloadTask;

    public DownloadSpriteTreeLoadTask(String seasonId, int fileVersionIndex, GlRenderer renderer, File dir, String baseUrl) {
        // Starts as the file-system folder dir/seasonId; loadFrom may point it at the fallback
        // folder instead.
        super(renderer, new File(dir, seasonId).getAbsolutePath(), false);
        this.seasonId = seasonId;
        this.fileVersionIndex = fileVersionIndex;
        this.dir = dir;
        this.baseUrl = baseUrl;
    }

    public void setFallbackDir(File dir) {
        fallbackDir = dir;
    }

    @Override
    protected void doStart() {
        if (hasFiles(dir)) {
            loadFrom(dir);
            return;
        }
        if (fallbackDir != null && hasFiles(fallbackDir)) {
            loadFrom(fallbackDir);
            return;
        }
        CompositeTask task = new CompositeTask();
        File target = new File(dir, seasonId);
        for (String name : FILES) {
            // With baseUrl B, seasonId "winter" and version 3, this fetches
            // "B/winter/tree.json?v=3" into dir/winter/tree.json.
            task.add(new FileDownloadTask(baseUrl + "/" + seasonId + "/" + name + "?v=" + fileVersionIndex, new File(target, name)));
        }
        downloadTask = task;
        task.onFinishSignal.add(e -> {
            downloadTask = null;
            // This task may have been finished or cancelled while downloading; then the download's
            // outcome is ignored.
            if (isFinished() || isCancelled()) {
                return;
            }
            if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                // Loads from dir and not the fallback, because the download wrote its files under
                // dir.
                loadFrom(dir);
            }
        });
        task.start();
    }

    @Override
    protected void doCancel() {
        // Clears the field before cancelling so the download is cancelled only once. The parent's
        // cancel then stops any atlas load it has started.
        CompositeTask task = downloadTask;
        if (task != null) {
            downloadTask = null;
            task.cancel();
        }
        super.doCancel();
    }

    private boolean hasFiles(File root) {
        for (String name : FILES) {
            if (!new File(new File(root, seasonId), name).isFile()) {
                return false;
            }
        }
        return true;
    }

    private void loadFrom(File root) {
        // Must be set before super.doStart, which reads path + "/tree.json".
        path = new File(root, seasonId).getAbsolutePath();
        onFileReady.dispatch(new Event("fileReady"));
        super.doStart();
    }
}
