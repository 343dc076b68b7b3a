/*
 * Adapts a Kotlin Function0 to a Java Runnable for Handler posting, discarding its result.
 */
package app.dispatch;

import kotlin.jvm.functions.Function0;

final class LambdaRunnable implements Runnable {
    final Function0 lambda;

    @Override
    public final void run() {
        lambda.invoke();
    }

    LambdaRunnable(Function0 lambda) {
        this.lambda = lambda;
    }

}
