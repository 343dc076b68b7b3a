/*
 * Work passed to a DelayAction, which calls run() when applied.
 */
package rs.lib.mp

abstract class RsRunnable {
    abstract fun run()
}
