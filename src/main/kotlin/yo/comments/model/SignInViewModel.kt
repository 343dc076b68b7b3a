package yo.comments.model

import androidx.lifecycle.ViewModel
import app.core.Log
import rs.lib.mp.Threads

/**
 * Stand-in for the sign-in service of the comments, which is not part of this build: nobody is
 * signed in. signIn() is busy for the attempt, then ends with the user still signed out.
 */
class SignInViewModel : ViewModel() {
    private var onBusyChange: ((Boolean) -> Unit)? = null

    fun setOnBusyChange(callback: (Boolean) -> Unit) {
        onBusyChange = callback
    }

    fun signIn() {
        onBusyChange?.invoke(true)
        Log.info("SignInViewModel", "signIn: no sign-in service in this build, still signed out")
        // Posted, so busy false comes after signIn returns, never inside it.
        Threads.getMainController().post { onBusyChange?.invoke(false) }
    }
}
