package rs.lib.mp.task

/**
 * A task that does nothing by itself: whoever holds it calls done() (or errorFinish()) when the
 * work it stands for is over.
 */
class ManualTask : LoadTask()
