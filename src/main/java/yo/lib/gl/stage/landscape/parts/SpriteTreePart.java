/*
 * Loads a sprite tree for a landscape part from the stage clip directory and adds one container
 * built from it to the content container. Subclasses call updateContent whenever their
 * doNeedContent() answer may have changed; it acts only on a change. The first need starts the
 * load, and the finish callback adds the content. Later needs build content straight from the tree
 * already loaded. Detach removes the content, and dispose cancels and releases the task.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.gl.sprite.AssetsSpriteTreeLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import rs.lib.mp.display.Container;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Shows a sprite tree as one Container while the part is attached and doNeedContent() is
 * true. The tree is loaded once, on first need, and kept until dispose; content is made and
 * dropped as need changes.
 */
public abstract class SpriteTreePart extends LandscapePart {
	protected Container myContent;
	private SpriteTreeLoadTask myPreloadTask;
	private String myFilePath;
	public float scale=1;
	/**
	 * Last doNeedContent() result acted on by updateContent, so repeated calls with the same
	 * answer do nothing and addContent is not reached twice.
	 */
	private boolean myContentRequested = false;
	/**
	 * The load may end after detach, dispose or a change of need, so all three are checked before
	 * content is added; a failed load adds none.
	 */
	private LoadTask.FinishCallback onPreloadFinish = new LoadTask.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (myPreloadTask.isCancelled()) return;
			if (myPreloadTask.getError() != null) return;
			if (!isAttached) return;
			if (!doNeedContent()) return;
            addContent();
		}
	};

	public SpriteTreePart(String clipPath, String name, String viewName) {
		super(name, viewName);
		myFilePath = clipPath;
	}

	@Override
	protected void doAttach() {
		// Goes through updateContent rather than adding content directly, so a part that does not
		// need content stays empty.
		updateContent();
	}

	@Override
	protected void doDetach() {
		if (myContentRequested) {
			// Resetting the flag lets the next attach see a change in need and rebuild the
			// content.
			myContentRequested = false;
			removeContent();
		}
	}

	@Override
	protected void doDispose() {
		if(myPreloadTask == null) return;
		// A running task is cancelled so its finish callback returns early on isCancelled().
		if(myPreloadTask.isRunning()) myPreloadTask.cancel();
        myPreloadTask.dispose();
        myPreloadTask = null;
	}

	protected abstract boolean doNeedContent();
	
	protected abstract Container doCreateContent(SpriteTree spriteTree);
	
	protected void doBeforeRemoveContent() {
	}
	
	protected void  doAfterAddContent() {
	}

    protected SpriteTree getSpriteTree() {
		// myPreloadTask is null before the first need and after dispose, so a call at those times
		// throws NullPointerException.
		return myPreloadTask.getSpriteTree();
	}

	protected void updateContent() {
		boolean doNeedContent = doNeedContent();
		// For example, two calls that both see true: the second returns here, which keeps
		// addContent from throwing on an existing myContent.
		if (myContentRequested == doNeedContent) return;
        myContentRequested = doNeedContent;
		if (!doNeedContent) {
			removeContent();
			return;
		}

		requestContent();
	}

	private void requestContent() {
        if (myPreloadTask == null) {
            preload();
            return;
        }
        // While loading, the finish callback adds the content; a task that ended with an error is
        // kept, so later needs add nothing.
        if (myPreloadTask.isRunning()) return;
        if (myPreloadTask.getError() != null) return;
		addContent();
	}
	
	private void addContent() {
        // At most one content container may exist; removeContent must clear it before another is
        // added.
        if (myContent != null) {
            throw new RuntimeException("myContent is already added, this=" + this + ", myLandscape=" + myLandscape);
        }

        SpriteTree spriteTree = myPreloadTask.getSpriteTree();
        if (!doNeedContent()) {
            throw new RuntimeException("content is not needed, this=" + this + ", myLandscape=" + myLandscape);
        }
        myContent = doCreateContent(spriteTree);
        if (myContent == null) {
            throw new RuntimeException("myContent is null, this=" + this + ", myLandscape=" + myLandscape);
        }
        getContentContainer().addChild(myContent);
        doAfterAddContent();
	}

    private void preload() {
		if (myPreloadTask != null) return;

		// The path is the stage clip directory joined with the constructor's clipPath.
		String path = stageModel.clipDir + "/" + myFilePath;
		myPreloadTask = new AssetsSpriteTreeLoadTask(getYostage().getRenderer(), path);
		myPreloadTask.onFinishCallback = onPreloadFinish;
        myPreloadTask.start();
	}

	private void removeContent() {
		if(myContent == null) return;
        doBeforeRemoveContent();
        // Removed through its own parent, then cleared so addContent may build a new one.
        myContent.parent.removeChild(myContent);
        myContent = null;
	}

}
