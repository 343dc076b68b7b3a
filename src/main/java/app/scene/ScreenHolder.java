/*
 * Load task that also carries the ScreenHost it belongs to, through a plain getter and setter.
 */
package app.scene;

import rs.lib.mp.task.LoadTask;

public abstract class ScreenHolder extends LoadTask {
    private ScreenHost host;

    public final ScreenHost getHost() {
        return this.host;
    }

    public final void setHost(ScreenHost host) {
        this.host = host;
    }
}
