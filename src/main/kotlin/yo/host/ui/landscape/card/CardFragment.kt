/*
 * Shows the landscape picture in portrait: the fragment asks the activity's CardViewModel to load
 * its item, and each load result arriving through the model's observable value goes into the image
 * view once attachView has given one. Because the model belongs to the activity and outlives the
 * fragment, the listener is added in onCreate and removed in onDestroy.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.event.createListener
import yo.host.ui.landscape.model.LandscapeViewItem

/** The landscape's card in portrait: its picture, as the activity's card model loads it, in the view given to attachView. */
class CardFragment : Fragment() {
    private lateinit var viewModel: CardViewModel
    private var imageView: ImageView? = null

    /**
     * A null result or a failed load (null bitmap) leaves the picture as it was.
     */
    private val onLoadResult = createListener { result: CardLoadResult? ->
        result?.getData()?.let { imageView?.setImageBitmap(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(requireActivity()).get(CardViewModel::class.java)
        viewModel.getLoadResult().add(onLoadResult)
    }

    /** The view is the card's picture (card_fragment_layout). */
    fun attachView(view: View) {
        imageView = view as ImageView
        reload()
    }

    fun reload() {
        viewModel.load(checkNotNull(requireArguments().getParcelable<LandscapeViewItem>("item")))
    }

    override fun onDestroy() {
        viewModel.getLoadResult().remove(onLoadResult)
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): CardFragment = CardFragment().also {
            it.arguments = Bundle().apply { putParcelable("item", item) }
        }
    }
}
