/*
 * Checks whether the server has a newer manifest for a remote landscape than the one stored
 * locally, and only flags the local info when it does. doInit rejects non-remote ids, then
 * loadManifest queues a JSON load of the manifest file as a child of this composite task. When
 * that load finishes, onManifestLoaded passes the parsed JSON to onManifestJsonReady, which
 * compares the server "version" with the local manifest's version.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.json.JsonLoadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;

import landscape.url.LandscapeUrls;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

/**
 * Loads landscape manifest from server, marks the landscape for redownload if the server version is newer,
 * but does not download the landscape.
 */
public class CheckLandscapeServerVersionTask extends CompositeTask {
    private String landscapeId;

    public CheckLandscapeServerVersionTask(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    /**
     * A failed load returns here without reporting anything, so the local landscape info is left
     * unchanged.
     */
    private void onManifestLoaded(JsonLoadTask task, TaskEvent event) {
        if (!task.isSuccess()) return;
        onManifestJsonReady(task.getJson());
    }

    private void loadManifest() {
        String url =
                LandscapeUrls.getFileUrl(PhotoLandscape.parseShortId(this.landscapeId), LandscapeInfo.MANIFEST_FILE_NAME);

        final JsonLoadTask loader = new JsonLoadTask(url);
        // The lambda captures the final loader so that the handler can read the loader's success
        // state and its JSON.
        loader.onFinishCallback = event -> onManifestLoaded(loader, event);
        add(loader, false, "successive");
    }

    private void onManifestJsonReady(JsonElement json) {
        // When the server JSON has no "version" key, version 1 is assumed, so a local manifest at
        // version 1 then triggers nothing.
        int version = JsonUtil.getInt(json, "version", 1);

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(this.landscapeId);
        LandscapeManifest manifest = landscapeInfo.getManifest();
        // With no local manifest there is nothing to compare against, so the landscape id is
        // attached to the error report and the check ends without setting the flag.
        if (manifest == null && landscapeInfo.getManifest() == null) {
            ErrorReporter.setString("landscapeId", this.landscapeId);
            ErrorReporter.report(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
            return;
        }

        // Only a strictly newer server version sets the flag. For example, local 2 and server 3
        // marks the landscape, while local 3 and server 3 does not; apply() is then called on the
        // info so the flag takes effect.
        if (manifest.getVersion() < version) {
            landscapeInfo.setRedownloadPending(true);
            landscapeInfo.apply();
        }
    }

    @Override
    protected void doInit() {
        super.doInit();

        // The manifest URL is built only for remote landscapes, so any other id fails init with an
        // exception after the id is recorded for error reports.
        if (!LandscapeInfo.isRemote(this.landscapeId)) {
            ErrorReporter.setString("landscapeId", this.landscapeId);
            throw new IllegalStateException("Only remote landscapes expected");
        }

        this.loadManifest();
    }

    public String getLandscapeId() {
        return landscapeId;
    }
}
