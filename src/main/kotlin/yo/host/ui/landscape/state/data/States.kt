package yo.host.ui.landscape.state.data

import android.net.Uri

/** The "Where to show the landscape?" dialog: shown or hidden; its choices, the chosen one and a line on them. */
class BindingDialogState(
    val isVisible: Boolean,
    val selectedIndex: Int = -1,
    val items: List<String>? = null,
    val details: String? = null
)

/** The landscape's comments: loading, failed (with the error's text) or loaded (how many). */
class CommentsState(val isLoading: Boolean, val errorMessage: String? = null, val count: Int = 0)

/** Opens the landscape photo editor on the landscape at uri: 5 its properties, 7 the editor. */
class EditorAction(val actionId: Int, val uri: Uri?)
