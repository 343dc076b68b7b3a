package yo.host.ui.landscape

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The toolbar's Up: the same as Back, so the screen's fragment decides the result. */
class NavigationClickListener(private val activity: AppCompatActivity) : View.OnClickListener {
    /**
     * Goes through the activity's Back handling rather than finishing the activity directly.
     */
    override fun onClick(v: View) = activity.onBackPressed()
}
