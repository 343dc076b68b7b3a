package rs.android.ui.util

import androidx.fragment.app.FragmentManager

object FragmentUtil {
    /** Removes the fragment with this tag at once, if there is one. */
    @JvmStatic
    fun removeByTag(manager: FragmentManager, tag: String) {
        val fragment = manager.findFragmentByTag(tag) ?: return
        // commitNow applies at once, so the tag is free on return.
        manager.beginTransaction().remove(fragment).commitNow()
    }
}
