package rs.lib.gl.texture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import app.bitmap.BitmapManager;
import app.render.BaseTexture;
import app.render.GlRenderer;
import app.render.TextureLoadTask;
import rs.lib.mp.RsError;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.LoadTask;
import yo.lib.utils.IoUtils;

/**
 * Loads a texture atlas: the image path + ".png" and its regions, path + ".json", which is
 * {"regions": {"name": [x, y, width, height], ...}}. A path without a leading "/" is in the assets.
 */
public class TextureAtlasLoadTask extends LoadTask {

    public interface ReadyCallback {
        /** The atlas, or null when it could not be loaded. */
        void onReady(TextureAtlas atlas);
    }

    /** The detail level the atlas is wanted at, -1 for the default. */
    public int level = -1;
    /** How the atlas is to be used, 0 by default. */
    public int mode = 0;

    private final GlRenderer renderer;
    private final String path;
    private TextureLoadTask textureTask;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(GlRenderer renderer, String path) {
        this.renderer = renderer;
        this.path = path;
        setName("TextureAtlasLoadTask, path=" + path);
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /** Calls back once the task has finished, at once when it has. */
    public void whenReady(ReadyCallback callback) {
        // A task that has already finished calls back at once, with null unless the atlas loaded.
        if (isFinished()) {
            callback.onReady(atlas);
            return;
        }
        onFinishSignal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // The listener removes itself so the callback runs only once.
                onFinishSignal.remove(this);
                callback.onReady(atlas);
            }
        });
    }

    @Override
    protected void doStart() {
        HashMap<String, Rectangle> regions = new HashMap<>();
        try {
            // Regions are read before the texture is asked for, so bad json costs no texture.
            JSONObject json = new JSONObject(readText(path + ".json", !path.startsWith("/"))).getJSONObject("regions");
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray r = json.getJSONArray(name);
                // Each region is [x, y, width, height]. For example, [0, 0, 64, 32] is 64 wide and
                // 32 high at the corner.
                regions.put(name, new Rectangle((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3)));
            }
        } catch (IOException | JSONException e) {
            errorFinish(new RsError("error", "Can't read the atlas", path + ".json: " + e));
            return;
        }
        BaseTexture texture = renderer.loadTextureFromFile(path + ".png", false, -1);
        TextureLoadTask task = new TextureLoadTask(texture);
        textureTask = task;
        task.onFinishSignal.add(e -> {
            textureTask = null;
            // Nothing else holds the texture yet, so it is freed here when the task has ended.
            if (isFinished() || isCancelled()) {
                texture.dispose();
                return;
            }
            if (task.isSuccess()) {
                // From here the atlas holds the texture, and TextureAtlas.dispose frees it.
                atlas = new TextureAtlas(texture, regions);
                done();
            } else {
                texture.dispose();
                // A failed texture load that reports no error of its own still fails with one.
                errorFinish(task.getError() != null ? task.getError() : new RsError("error", "Atlas texture not loaded", path));
            }
        });
        task.start();
    }

    @Override
    protected void doCancel() {
        TextureLoadTask task = textureTask;
        if (task != null) {
            textureTask = null;
            task.cancel();
        }
    }

    /** The text of a file of the assets or of the file system. */
    public static String readText(String path, boolean isAssets) throws IOException {
        // The file is read whole and decoded as UTF-8. The stream is closed even when reading
        // throws.
        InputStream in = isAssets ? BitmapManager.getInstance().getContext().getAssets().open(path)
                : new FileInputStream(new File(path));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            IoUtils.closeSilently(in);
        }
    }
}
