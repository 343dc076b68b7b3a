package rs.lib.gl.sprite;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.Log;
import app.render.BaseTexture;
import app.render.TextureRegion;
import app.render.TextureSprite;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;

/**
 * Builds named display objects from a tree of nodes over a texture atlas. A node has a name, an x
 * and a y, optionally a scaleX and a scaleY, and either the region of a sprite or children:
 * {"name": "house", "x": 10, "y": 20, "children": [{"name": "door", "region": "door"}]}. Names that are not in the tree, or regions
 * that are not in the atlas, are reported to the log and give null.
 */
public class SpriteTree {
    private final TextureAtlas atlas;
    private final JSONObject root;

    public SpriteTree(TextureAtlas atlas, JSONObject root) {
        this.atlas = atlas;
        this.root = root;
    }

    public BaseTexture getTexture() {
        return atlas.getTexture();
    }

    /** The whole tree, built. */
    public Container getRoot() {
        return (Container) build(root);
    }

    /** The first node of that name, depth first, built with its children; null if there is none. */
    public DisplayObject buildDob(String name) {
        JSONObject node = find(root, name);
        if (node == null) {
            Log.error("SpriteTree.buildDob(), name not found, name=" + name);
            return null;
        }
        return build(node);
    }

    /** Builds the named node into the container, as its last child; null if there is no such node. */
    public DisplayObject buildSkin(Container container, String name) {
        DisplayObject skin = buildDob(name);
        if (skin != null) {
            container.addChild(skin);
        }
        return skin;
    }

    /** The first node of that name under the container, depth first; null if there is none. */
    public DisplayObject findChild(Container container, String name) {
        for (DisplayObject child : container.getChildren()) {
            if (name.equals(child.name)) {
                return child;
            }
            if (child instanceof Container) {
                DisplayObject found = findChild((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void dispose() {
        atlas.dispose();
    }

    private static JSONObject find(JSONObject node, String name) {
        if (name.equals(node.optString("name"))) {
            return node;
        }
        JSONArray children = node.optJSONArray("children");
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject found = find(children.optJSONObject(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private DisplayObject build(JSONObject node) {
        DisplayObject dob;
        String regionName = node.optString("region", null);
        if (regionName != null) {
            Rectangle region = atlas.getRegion(regionName);
            if (region == null) {
                Log.error("SpriteTree, region not found, region=" + regionName + ", name=" + node.optString("name"));
                return null;
            }
            dob = new TextureSprite(new TextureRegion(atlas.getTexture(), region));
        } else {
            Container c = new Container();
            JSONArray children = node.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                DisplayObject child = build(children.optJSONObject(i));
                if (child != null) {
                    c.addChild(child);
                }
            }
            dob = c;
        }
        dob.name = node.optString("name", null);
        dob.setX((float) node.optDouble("x", 0));
        dob.setY((float) node.optDouble("y", 0));
        dob.setScaleX((float) node.optDouble("scaleX", 1));
        dob.setScaleY((float) node.optDouble("scaleY", 1));
        return dob;
    }
}
