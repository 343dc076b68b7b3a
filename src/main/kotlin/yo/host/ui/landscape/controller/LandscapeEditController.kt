package yo.host.ui.landscape.controller

import android.app.Activity
import android.content.Intent
import rs.lib.mp.event.Signal
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.host.ui.landscape.state.data.EditorAction

/**
 * Edits the user's own landscapes in the landscape photo editor: asks the screen to open it
 * (onSkyEraserAction, whose action id is also the request code) and reports the landscape that
 * came back edited (onLandscapeEdited, with its id: the result's data).
 */
class LandscapeEditController {
    val onSkyEraserAction = Signal<EditorAction>()
    val onLandscapeEdited = Signal<String>()

    /**
     * landscapeInfo is not parcelled, so an item read back from a parcel gives a null uri unless
     * its info was set again.
     */
    fun openProperties(item: LandscapeViewItem) = onSkyEraserAction.dispatch(EditorAction(ACTION_PROPERTIES, item.landscapeInfo?.getUri()))

    fun edit(item: LandscapeViewItem) = onSkyEraserAction.dispatch(EditorAction(ACTION_EDIT, item.landscapeInfo?.getUri()))

    /** True for the editor's result; an edited landscape is reported. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the two editor request codes are handled here; any other result is left to other
        // handlers (false).
        if (requestCode != ACTION_PROPERTIES && requestCode != ACTION_EDIT) return false
        val landscapeId = data?.data?.toString()
        // A cancelled edit, or a result without data, still counts as handled but reports nothing.
        if (resultCode == Activity.RESULT_OK && landscapeId != null) onLandscapeEdited.dispatch(landscapeId)
        return true
    }

    fun dispose() {
        onSkyEraserAction.removeAll()
        onLandscapeEdited.removeAll()
    }

    companion object {
        /**
         * These values are also the request codes, so they must differ from every other request
         * code the screen uses.
         */
        const val ACTION_PROPERTIES = 5
        const val ACTION_EDIT = 7
    }
}
