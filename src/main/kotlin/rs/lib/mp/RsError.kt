package rs.lib.mp

/**
 * An error a task finishes with: an id that code can test, a message for the user and details
 * for the log.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    message: String?,
    var details: String? = null
) : Exception(message) {

    /**
     * message and details may be null and then print as null.
     */
    override fun toString(): String = "RsError(id=$id, message=$message, details=$details)"
}
