package app.render;

import rs.lib.mp.task.LoadTask;

/**
 * A task that fills the pixels of one texture.
 */
public abstract class AsyncTask extends LoadTask {

    /** Makes a new task for a texture, so it can be loaded again. */
    public abstract static class TaskFactory {
        /**
         * Returns a new task on each call, since a task runs once.
         */
        public abstract AsyncTask create();
    }

    protected final BaseTexture myBaseTexture;

    public AsyncTask(BaseTexture baseTexture) {
        this.myBaseTexture = baseTexture;
    }

    public String getLabel() {
        // The task's label is the texture's name.
        return myBaseTexture.getName();
    }
}
