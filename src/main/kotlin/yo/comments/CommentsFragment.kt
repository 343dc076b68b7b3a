/*
 * Connects the activity-scoped CommentsViewModel to a CommentsAdapter and to the screen that hosts
 * this fragment. Callers make it through newInstance, then call attachView, which wires the
 * adapter, observes the comments and load state, and starts the load. A sign-in request from the
 * view model opens a dialog whose positive button hands off to SignInViewModel.
 */
package yo.comments

import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.event.createListener
import rs.lib.mp.locale.Localizer
import yo.comments.model.CommentsViewModel
import yo.comments.model.SignInViewModel
import yo.host.ui.landscape.state.data.CommentsState

/**
 * A landscape's comments in the screen's list: loads them, fills the adapter, reports how the load
 * stands, and offers signing in when the user would write.
 */
class CommentsFragment : Fragment() {
    private lateinit var viewModel: CommentsViewModel
    private var adapter: CommentsAdapter? = null
    private var onStatusChange: ((CommentsState) -> Unit)? = null

    private val onSignInRequest = createListener { _: Any? ->
        val signIn = ViewModelProviders.of(requireActivity()).get(SignInViewModel::class.java)
        AlertDialog.Builder(requireActivity())
            .setMessage(Localizer.get("Sign in to write comments"))
            .setPositiveButton(Localizer.get("Sign in")) { _, _ -> signIn.signIn() }
            .setNegativeButton(Localizer.get("Cancel"), null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so ReplyFragment's Send and this fragment share one view model.
        // Its comments and download also outlive this fragment.
        viewModel = ViewModelProviders.of(requireActivity()).get(CommentsViewModel::class.java)
        viewModel.onSignInRequest.add(onSignInRequest)
    }

    fun setOnStatusChange(callback: (CommentsState) -> Unit) {
        onStatusChange = callback
    }

    /** The adapter shows the comments; the container is the screen's header, which holds the list. */
    fun attachView(container: ViewGroup, adapter: CommentsAdapter) {
        this.adapter = adapter
        val args = requireArguments()
        adapter.highlightId = args.getString("commentHex")
        adapter.onReplyClick = { position, comment -> viewModel.replyClick(position, comment) }
        // The observers are tied to this fragment's lifecycle and receive values only while it is
        // started. LiveData then hands over the latest list at once.
        viewModel.comments.observe(this, Observer { adapter.setComments(it) })
        viewModel.state.observe(this, Observer { state -> onStatusChange?.invoke(state) })
        // The "id" argument comes from newInstance; without it, checkNotNull throws
        // IllegalStateException.
        viewModel.load(checkNotNull(args.getString("id")))
    }

    /** Reply works only while the list takes the user's taps. */
    fun setInteractive(interactive: Boolean) {
        // Before attachView there is no adapter and the call does nothing. notifyDataSetChanged
        // rebinds the rows so their Reply buttons take the new state.
        val adapter = adapter ?: return
        adapter.isInteractive = interactive
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // The view model lives as long as the activity, so the listener is removed here; otherwise
        // later requests would still reach this destroyed fragment.
        viewModel.onSignInRequest.remove(onSignInRequest)
        super.onDestroy()
    }

    companion object {
        fun newInstance(id: String, commentHex: String?): CommentsFragment = CommentsFragment().also {
            it.arguments = Bundle().apply {
                putString("id", id)
                putString("commentHex", commentHex)
            }
        }
    }
}
