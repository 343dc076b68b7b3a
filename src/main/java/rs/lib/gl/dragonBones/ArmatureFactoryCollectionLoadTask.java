/*
 * Reads, for each factory added before start, the slot names from its folder's ske.json and builds
 * one ArmatureFactory per folder, using that folder's last path segment as its name and the scale
 * it was added with. Paths and scales sit in two lists filled side by side, so the index in
 * doStart pairs each path with its own scale. The first skeleton that can't be read ends the task
 * with an error and leaves the result null; otherwise the whole collection becomes the result.
 */
package rs.lib.gl.dragonBones;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.mp.RsError;
import rs.lib.mp.task.LoadTask;

/**
 * Loads armature factories from the assets: each from its folder's skeleton, ske.json
 * ({"slots": [sprite-tree object names]}). A name without "/" is a folder in dir, else a path.
 */
public class ArmatureFactoryCollectionLoadTask extends LoadTask {
    private final String dir;
    private final List<String> paths = new ArrayList<>();
    private final List<Float> scales = new ArrayList<>();
    private ArmatureFactoryCollection result;

    public ArmatureFactoryCollectionLoadTask(String dir) {
        this.dir = dir;
        setName("ArmatureFactoryCollectionLoadTask, dir=" + dir);
    }

    public void addFactories(String[] names, float scale) {
        for (String name : names) {
            // With dir "actors", the name "cat" becomes "actors/cat", while "other/cat" is kept as
            // it is.
            paths.add(name.contains("/") ? name : dir + "/" + name);
            // One scale per path, added together, keeps both lists the same length.
            scales.add(scale);
        }
    }

    /** The factories once the task has succeeded, else null. */
    public ArmatureFactoryCollection getResult() {
        return result;
    }

    @Override
    protected void doStart() {
        ArmatureFactoryCollection collection = new ArmatureFactoryCollection();
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            try {
                JSONArray slots = new JSONObject(TextureAtlasLoadTask.readText(path + "/ske.json", true)).getJSONArray("slots");
                List<String> names = new ArrayList<>();
                for (int j = 0; j < slots.length(); j++) {
                    names.add(slots.getString(j));
                }
                // The factory is named by the text after the last '/', so "actors/cat" gives
                // "cat".
                collection.add(new ArmatureFactory(path.substring(path.lastIndexOf('/') + 1), names, scales.get(i)));
            } catch (Exception e) {
                // Any exception, such as a missing file, bad JSON or a slot that is not a string,
                // stops the loop and drops the factories read so far.
                errorFinish(new RsError("error", "Can't read the skeleton", path + "/ske.json: " + e));
                return;
            }
        }
        result = collection;
        done();
    }
}
