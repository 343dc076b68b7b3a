package rs.lib.mp

object Diagnostics {
    /** The calling thread's stack, one frame a line. */
    @JvmStatic
    fun getCallStack(): String = Throwable().stackTrace.drop(1).joinToString("\n")
}
