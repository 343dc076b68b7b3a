/*
 * Adapts an RsRunnable to a Java Runnable so HandlerDispatcher can pass it to Handler.post.
 */
package app.dispatch;

import rs.lib.mp.RsRunnable;

final class RunnableWrapper implements Runnable {
    final RsRunnable runnable;

    @Override
    public final void run() {
        runnable.run();
    }

    RunnableWrapper(RsRunnable runnable) {
        this.runnable = runnable;
    }

}
