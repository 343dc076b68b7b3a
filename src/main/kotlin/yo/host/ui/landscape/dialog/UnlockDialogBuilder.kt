package yo.host.ui.landscape.dialog

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localizer
import yo.host.store.StoreLauncher

/**
 * Tells that the landscape comes with the full version; Unlock asks the store for it. Either
 * button asks to close the dialog (onCloseRequest); onDismissed follows its closing.
 */
class UnlockDialogBuilder(private val activity: FragmentActivity) {
    val onDismissed = Signal<Any>()
    val onCloseRequest = Signal<Any>()

    /**
     * Every signal carries the landscape id. onDismissed also follows the back button, which sends
     * no close request.
     */
    fun create(landscapeId: String): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(Localizer.get("Unlock landscape"))
        .setMessage(Localizer.get("The landscape comes with the full version."))
        .setPositiveButton(Localizer.get("Unlock")) { _, _ ->
            StoreLauncher.open(activity, STORE_SOURCE)
            // The store is opened first; the close request comes after.
            onCloseRequest.dispatch(landscapeId)
        }
        .setNegativeButton(Localizer.get("Cancel")) { _, _ -> onCloseRequest.dispatch(landscapeId) }
        .setOnDismissListener { onDismissed.dispatch(landscapeId) }
        .create()

    private companion object {
        /** What asked the store for the full version: a landscape's unlock. */
        const val STORE_SOURCE = 2
    }
}
