/*
 * Reads a landscape manifest on a background thread from a file: or content: Uri and reports the
 * outcome back through the task's thread controller. doStart bumps the Log counters and starts a
 * thread that runs load. load either parses the manifest into myResult or maps each caught
 * exception to an RsError. Every outcome goes through loadFinished, which posts deliverLoadFinish
 * so that onLoadFinish ends the task with done or errorFinish on the controller thread.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Unit;

import app.core.AppHost;
import app.core.Log;

import org.json.JSONException;

import rs.lib.mp.RsError;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.LoadTask;

import yo.lib.utils.IoUtils;

/**
 * Loads manifest from landscape zip or landscape directory
 */
public class LandscapeManifestDiskLoadTask extends LoadTask {
    private final Uri myUrl;
    private LandscapeManifest myResult;
    private Context myContext  = AppHost.getInstance().getContext();

    public LandscapeManifestDiskLoadTask(Uri url) {
        // A null Uri fails here, so load never needs to check myUrl.
        if (url == null) throw new RuntimeException("url is null");
        myUrl = url;
    }

    private void runLoad() {
        load();
    }


    private Unit deliverLoadFinish(final RsError error) {
        // Drops a finish that arrives after the task has already finished; the Unit return only
        // serves the posted lambda.
        if (isFinished()) return null;
        onLoadFinish(error);
        return null;
    }

    private void load() {

        String scheme = myUrl.getScheme();
        // Only the file and content schemes are accepted; any other scheme, including a missing
        // one, ends with an Unexpected scheme error.
        boolean isFile = "file".equals(scheme);
        boolean isContent = "content".equals(scheme);
        InputStream stream = null;

        try {
            if (!isFile && !isContent) {
                loadFinished(new RsError("error", "Unexpected scheme \"" + scheme + "\"\n" + "url: \"" + myUrl + "\""));
                return;
            }

            if (isContent) {
                stream = myContext.getContentResolver().openInputStream(myUrl);
                // ZIP file
                ZipInputStream zip = new ZipInputStream(stream);
                ZipEntry entry;
                LandscapeManifest manifest = null;
                // Parses the first entry whose name ends with the manifest extension, reading
                // straight from the ZipInputStream so only that entry's bytes are read; with no
                // match the task ends with Missing info zip entry.
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (!name.endsWith(LandscapeInfo.MANIFEST_FILE_EXTENTION)) {
                        zip.closeEntry();
                        continue;
                    }
                    manifest = LandscapeManifest.loadJson(zip);
                    break;
                }
                if (manifest == null) {
                    loadFinished(new RsError("error", "Missing info zip entry"));
                    return;
                }
                myResult = manifest;
            } else {
                String filePath = myUrl.getPath();
                File parent = new File(filePath);

                // A file Uri may name an unpacked landscape directory, which is read through the
                // fixed manifest file name inside it, or a zip archive, which is scanned like the
                // content case.
                if(parent.isDirectory()) {
                    File landscapeFile = new File(filePath, LandscapeInfo.MANIFEST_FILE_NAME);
                    stream = new FileInputStream(landscapeFile);
                    myResult = LandscapeManifest.loadJson(stream);
                } else {
                    stream = new FileInputStream(parent);
                    ZipInputStream zip = new ZipInputStream(stream);
                    ZipEntry entry;
                    LandscapeManifest manifest = null;
                    while ((entry = zip.getNextEntry()) != null) {
                        String name = entry.getName();
                        if (!name.endsWith(LandscapeInfo.MANIFEST_FILE_EXTENTION)) {
                            zip.closeEntry();
                            continue;
                        }
                        manifest = LandscapeManifest.loadJson(zip);
                        break;
                    }
                    if (manifest == null) {
                        loadFinished(new RsError("error", "Missing info zip entry"));
                        return;
                    }
                    myResult = manifest;
                }
            }
            // Reached only once myResult is set; each early return above has already posted its
            // own error.
            loadFinished(null);
        } catch (IllegalStateException e) {
            loadFinished(new RsError("error", Localizer.get("Error"), e.getMessage()));
        } catch (IllegalArgumentException ex) {

            // A content Uri whose document no longer exists becomes an unlogged loadError; file
            // Uris and existing documents log the Uri and report the exception message.
            if (!isContent || androidx.documentfile.provider.DocumentFile.fromSingleUri(myContext, myUrl).exists()) {
                Log.error("LandscapeManifestDiskLoadTask.zip.IllegalArgumentException", "myUrl=" + myUrl);
                loadFinished(new RsError("error", Localizer.get("Error"), ex.getMessage()));
            } else {
                loadFinished(new RsError("loadError", Localizer.get("Landscape load error")));
            }
        } catch (SecurityException e) {
            RsError error;
            // Permission Denial messages get the distinct storageAccessDenied id, with the raw
            // message as details.
            if (e.getMessage().startsWith("Permission Denial")) {
                error = new RsError("storageAccessDenied", Localizer.get("Storage access denied"));
                error.setDetails(e.getMessage());
            } else {
                error = new RsError("error", Localizer.get("Error"), e.getMessage());
            }
            loadFinished(error);
        } catch (IOException e) {
            loadFinished(new RsError("error", Localizer.get("Error"), e.getMessage()));
        } catch (JSONException e) {
            String filePath = myUrl.getPath();
            File parent = new File(filePath);

            // Only a directory source has its unparsable manifest file deleted, so the next load
            // does not hit the same file; zips are kept.
            if(parent.isDirectory()){
                File landscapeFile = new File(filePath, LandscapeInfo.MANIFEST_FILE_NAME);
                removeBadFile(landscapeFile);
            }
            loadFinished(new RsError("error", Localizer.get("Manifest JSON error")));
        } finally {
            IoUtils.closeSilently(stream);
        }
    }

    private void loadFinished(final RsError error){
        // Finishing is posted to the thread controller rather than done on the loader thread.
        getThreadController().post(() -> deliverLoadFinish(error));
    }

    private void onLoadFinish(RsError error) {
        // Balances the increment in doStart, and runs before the cancel check so that cancelled
        // loads are counted down too.
        Log.runningCount--;
        log(String.format("onLoadFinish: %s, ok=%b", myUrl, myResult != null));

        if (isCancelled()) {
             return;
        }
        if (error != null) {
            errorFinish(error);
            return;
        }
        done();
    }

    private void removeBadFile(File file) {
        if(file.exists()) {
            Log.debugFormat("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    @Override
    protected void doStart() {
        log("doStart: " +  myUrl);

        Log.startedCount++;
        Log.runningCount++;
        try {
            // Each start gets its own thread; if creating it throws OutOfMemoryError, the rethrown
            // error reports the running and total counts.
            Thread thread = new Thread(() -> runLoad());

            thread.start();
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + Log.runningCount + ", total=" + Log.startedCount + "\ncaused by " + ThrowableUtil.getStackTraceText(e));
        }

    }

    public LandscapeManifest getResult() {
        return myResult;
    }

    public Uri getUrl() {
        return myUrl;
    }

}
