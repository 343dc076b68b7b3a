package rs.lib.gl.sprite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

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
 * and a y, optionally a scaleX and a scaleY and "visible": false, and either the region of a sprite or children:
 * {"name": "house", "x": 10, "y": 20, "children": [{"name": "door", "region": "door"}]}. Names that are not in the tree, or regions
 * that are not in the atlas, are reported to the log and give null.
 */
public class SpriteTree {
    private final TextureAtlas atlas;
    private final JSONObject root;
    /** The node each built container came from, for building its children later. */
    private final Map<DisplayObject, JSONObject> nodes = new WeakHashMap<>();

    public SpriteTree(TextureAtlas atlas, JSONObject root) {
        this.atlas = atlas;
        this.root = root;
    }

    public BaseTexture getTexture() {
        return atlas.getTexture();
    }

    /** The whole tree, built. */
    public Container getRoot() {
        // Each call builds a new set of objects from the root node.
        return (Container) build(root, true);
    }

    /** The first node of that name, depth first, built with its children; null if there is none. */
    public DisplayObject buildDob(String name) {
        JSONObject node = find(root, name);
        if (node == null) {
            Log.error("SpriteTree.buildDob(), name not found, name=" + name);
            return null;
        }
        return build(node, true);
    }

    /** The first node of that name as an empty container; its children are built with buildChildDob. */
    public DisplayObject buildContainerDob(String name) {
        JSONObject node = find(root, name);
        // A missing name goes to buildDob only so that it logs the error and returns null.
        return node == null ? buildDob(name) : build(node, false);
    }

    /** The child of that name of the node parent was built from, built and added to parent; null if there is none. */
    public DisplayObject buildChildDob(Container parent, String name) {
        return buildChild(parent, name, true);
    }

    /** As buildChildDob, as an empty container. */
    public DisplayObject buildChildContainer(Container parent, String name) {
        return buildChild(parent, name, false);
    }

    /** The atlas regions whose names start with the prefix, in name order. */
    public TextureRegion[] findTextures(String prefix) {
        ArrayList<TextureRegion> list = new ArrayList<>();
        // Names sort as strings, so frames come in name order; "walk10" comes before "walk2".
        for (String name : new java.util.TreeSet<>(atlas.getRegionNames())) {
            if (name.startsWith(prefix)) {
                list.add(new TextureRegion(atlas.getTexture(), atlas.getRegion(name)));
            }
        }
        return list.toArray(new TextureRegion[0]);
    }

    private DisplayObject buildChild(Container parent, String name, boolean withChildren) {
        // Only containers built by this tree are in nodes. Any other parent, or a sprite, finds no
        // children and gives null.
        JSONObject node = nodes.get(parent);
        JSONArray children = node == null ? null : node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (name.equals(child.optString("name"))) {
                DisplayObject dob = build(child, withChildren);
                if (dob != null) {
                    // A child whose region is missing is not added, and null is returned.
                    parent.addChild(dob);
                }
                return dob;
            }
        }
        Log.error("SpriteTree.buildChildDob(), name not found, name=" + name + ", parent=" + parent.name);
        return null;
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
        // Searches the built objects, not the tree's nodes, so only what has been built is found.
        // The container itself is never matched.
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
        // A node is matched before its children, so a parent wins over a child of the same name.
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

    private DisplayObject build(JSONObject node, boolean withChildren) {
        DisplayObject dob;
        String regionName = node.optString("region", null);
        // A node with a region becomes a sprite, and its children, if any, are never built.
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
            // Every container is recorded, even one built empty, so buildChild can fill it later.
            nodes.put(c, node);
            // withChildren applies to this level only. Any child that is built gets all its
            // descendants.
            for (int i = 0; withChildren && children != null && i < children.length(); i++) {
                DisplayObject child = build(children.optJSONObject(i), true);
                if (child != null) {
                    c.addChild(child);
                }
            }
            dob = c;
        }
        // A node without a name gets a null name. Position, scale and visibility default to 0, 0,
        // 1, 1 and visible.
        dob.name = node.optString("name", null);
        dob.setX((float) node.optDouble("x", 0));
        dob.setY((float) node.optDouble("y", 0));
        dob.setScaleX((float) node.optDouble("scaleX", 1));
        dob.setScaleY((float) node.optDouble("scaleY", 1));
        dob.setVisible(node.optBoolean("visible", true));
        return dob;
    }
}
