package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

/**
 * A display object with children, drawn in the order of the list.
 */
public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /** The index of the first child of that name; -1 if there is none. */
    public int getChildIndexByName(String name) {
        DisplayObject child = getChildByName(name);
        return child == null ? -1 : children.indexOf(child);
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** A child that has a parent is moved here (to the end when the index is past it then). */
    public void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
            // If the child was already in this list, the removal shortened it by one, so the index
            // is cut to the new size to stay valid for add.
            index = Math.min(index, children.size());
        }
        children.add(index, child);
        child.parent = this;
        // Under a new parent the parent composite differs, so the child rebuilds its colour
        // transform on its next updateTransform.
        child.myColorTransformInvalid = true;
        child.doAdded();
        // Comes after parent is set, so the child's subtree picks up the stage and doStageAdded
        // sees the new parent.
        child.setStage(stage);
    }

    public void removeChild(DisplayObject child) {
        // A node that is not a child here is left as it is, parent and stage included.
        if (!children.remove(child)) {
            return;
        }
        child.parent = null;
        child.setStage(null);
    }

    public void removeChildren() {
        while (!children.isEmpty()) {
            removeChild(children.get(children.size() - 1));
        }
    }

    /** Disposes the children too. */
    @Override
    public void dispose() {
        // Loops over a copy, so a child's dispose that removes children from this list cannot
        // break the loop.
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        children.clear();
        super.dispose();
    }

    @Override
    public void updateTransform() {
        super.updateTransform();
        // Top-down order: this node's world transform, alpha and clip are ready before each child
        // builds on them.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).updateTransform();
        }
    }

    /** The children build their composites from this one again. */
    @Override
    public void updateColorTransform() {
        super.updateColorTransform();
        for (DisplayObject child : children) {
            child.myColorTransformInvalid = true;
        }
    }

    @Override
    protected void setStage(Stage value) {
        super.setStage(value);
        for (DisplayObject child : new ArrayList<>(children)) {
            // A child that was moved to another parent while stages were being set (by
            // doStageAdded or doStageRemoved) is skipped.
            if (child.parent == this) {
                child.setStage(value);
            }
        }
    }
}
