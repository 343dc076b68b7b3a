package yo.host.image

import android.content.Context
import com.squareup.picasso.Picasso
import rs.lib.mp.AppContext

/** The app's one Picasso, which loads the landscape thumbnails (over OkHttp, with its disk cache). */
object AppPicassoProvider {
    private var picasso: Picasso? = null
    /**
     * Compared by identity, to tell which app context the instance was built for.
     */
    private var context: Context? = null

    @JvmStatic
    fun get(): Picasso {
        val context = AppContext.instance.context
        // A new app context is a new process: the old instance belongs to the old one.
        if (picasso == null || this.context !== context) {
            picasso = Picasso.Builder(context).build()
            this.context = context
        }
        // Non-null here, because it is set above whenever it was null.
        return picasso!!
    }
}
