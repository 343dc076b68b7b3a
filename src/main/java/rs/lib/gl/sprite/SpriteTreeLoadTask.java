/*
 * Parses tree.json's root node at once, then starts a texture atlas load for path + "/atlas" and
 * finishes when that load does, wrapping the atlas and the root in a SpriteTree. atlasTask holds
 * the running atlas load so that cancelling can stop it, and the finish listener clears it. A
 * failure in either step ends the task through errorFinish.
 */
package rs.lib.gl.sprite;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.render.GlRenderer;
import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.mp.RsError;
import rs.lib.mp.task.LoadTask;

/**
 * Loads a sprite tree from a folder: its tree, tree.json ({"root": node}), and its atlas, atlas.png
 * with atlas.json. A path without a leading "/" is in the assets.
 */
public class SpriteTreeLoadTask extends LoadTask {
    private final GlRenderer renderer;
    protected String path;
    protected boolean isAssets;
    private TextureAtlasLoadTask atlasTask;
    private SpriteTree spriteTree;

    public SpriteTreeLoadTask(GlRenderer renderer, String path) {
        // "/data/trees/x" is read from the file system, while "trees/x" is read from the assets.
        this(renderer, path, !path.startsWith("/"));
    }

    protected SpriteTreeLoadTask(GlRenderer renderer, String path, boolean isAssets) {
        this.renderer = renderer;
        this.path = path;
        this.isAssets = isAssets;
        setName("SpriteTreeLoadTask, path=" + path);
    }

    /** The tree once the task has succeeded. */
    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    @Override
    protected void doStart() {
        JSONObject root;
        try {
            // A missing "root" key throws JSONException, so it is reported like an unreadable
            // file.
            root = new JSONObject(TextureAtlasLoadTask.readText(path + "/tree.json", isAssets)).getJSONObject("root");
        } catch (IOException | JSONException e) {
            errorFinish(new RsError("error", "Can't read the sprite tree", path + "/tree.json: " + e));
            return;
        }
        // The atlas task chooses assets or file system from the leading "/" of its path, not from
        // isAssets.
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, path + "/atlas");
        atlasTask = task;
        task.onFinishSignal.add(e -> {
            atlasTask = null;
            // When this task has already finished or been cancelled, the atlas result is dropped.
            if (isFinished() || isCancelled()) {
                return;
            }
            if (task.isSuccess()) {
                spriteTree = new SpriteTree(task.getAtlas(), root);
                done();
            } else {
                errorFinish(task.getError());
            }
        });
        task.start();
    }

    @Override
    protected void doCancel() {
        // Takes the task and clears the field before cancelling it, so it is cancelled only once.
        TextureAtlasLoadTask task = atlasTask;
        if (task != null) {
            atlasTask = null;
            task.cancel();
        }
    }
}
