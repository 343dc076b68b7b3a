package yo.comments.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.serialization.json.JsonArray
import landscape.url.LandscapeUrls
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Localizer
import rs.lib.mp.task.LoadTask
import yo.host.ui.landscape.state.data.CommentsState

/**
 * The comments of the landscape screen (kept by the activity): a landscape's comments from the
 * comments server (GET comments/<id> on the landscape server's address), how their load stands,
 * and what the user does with them. Writing a comment needs a signed-in user; the sign-in here is
 * a stand-in with nobody signed in, so writing asks to sign in (onSignInRequest).
 */
class CommentsViewModel : ViewModel() {
    val comments = MutableLiveData<List<Comment>>(emptyList())
    val state = MutableLiveData<CommentsState>()
    val onSignInRequest = Signal<Any>()
    private val logoutVisible = MutableLiveData(false)
    private val progressVisible = MutableLiveData(false)
    private var onReplyClick: ((Int, Comment) -> Unit)? = null
    private var landscapeId: String? = null
    private var task: JsonDownloadTask? = null

    /** A signed-in user may sign out. */
    fun getLogoutVisible(): LiveData<Boolean> = logoutVisible

    /** While the user's sign-out runs. */
    fun getProgressVisible(): LiveData<Boolean> = progressVisible

    fun load(landscapeId: String) {
        this.landscapeId = landscapeId
        // A load still running is cancelled, so only the newest answer is used.
        task?.cancel()
        state.value = CommentsState(true)
        val task = JsonDownloadTask(LandscapeUrls.serverUrl + "/comments/" + landscapeId)
        // The task is passed in rather than read from this.task, which a later load replaces.
        task.onFinishCallback = LoadTask.FinishCallback { onLoadFinish(task) }
        this.task = task
        task.start()
    }

    private fun onLoadFinish(task: JsonDownloadTask) {
        // A cancelled load, e.g. one a newer load replaced, changes nothing.
        if (task.isCancelled) return
        this.task = null
        val json = task.json
        // A failed download or an answer that is not a JSON array reports an error, and the
        // comments already shown stay.
        if (!task.isSuccess || json !is JsonArray) {
            // The task's error message, else the localized "Error".
            state.value = CommentsState(false, task.error?.message ?: Localizer.get("Error"))
            return
        }
        val list = json.map {
            // Each entry needs an id, else IllegalStateException; a missing author or text becomes
            // empty.
            Comment(checkNotNull(JsonUtil.getString(it, "id")), JsonUtil.getString(it, "author") ?: "", JsonUtil.getString(it, "text") ?: "")
        }
        comments.value = list
        state.value = CommentsState(false, null, list.size)
    }

    /** The footer's action: Retry after a failed load, else Write a comment. */
    fun onFooterActionClick() {
        val landscapeId = landscapeId
        // Retry only after a failed load with a known landscape; otherwise, writing asks to sign
        // in.
        if (state.value?.errorMessage != null && landscapeId != null) load(landscapeId) else onSignInRequest.dispatch(null)
    }

    fun setOnReplyClick(callback: (position: Int, comment: Comment) -> Unit) {
        onReplyClick = callback
    }

    fun replyClick(position: Int, comment: Comment) {
        onReplyClick?.invoke(position, comment)
    }

    /** Posting the text needs a signed-in user: asks to sign in. */
    fun send(text: String) = onSignInRequest.dispatch(text)

    /** Nobody stays signed in. */
    fun signOut() {
        logoutVisible.value = false
    }

    override fun onCleared() {
        // A load still running is cancelled when the activity's scope ends.
        task?.cancel()
    }
}
