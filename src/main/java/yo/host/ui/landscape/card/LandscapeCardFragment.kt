/*
 * Shows one landscape in a RecyclerView whose ConcatAdapter starts with a header adapter. When
 * that header is bound, most of the screen is built from it: the toolbar, the card (portrait) or
 * thumbnail (landscape), server info, the binding property, and optionally a footer plus a
 * comments adapter. Sharing is coordinated through the isSharePending flag across CardViewModel
 * loading events, the manifest load task and LandscapeCardShareController, and each path clears
 * that flag once it shares or fails. Every exit goes through finishWithCode, which packs the
 * original arguments plus extras into the activity result and finishes the activity. RESULT_OK
 * means open or binding change, 11 means deleted, and 12 means edited.
 */
package yo.host.ui.landscape.card

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import lib.base.DeviceProfile
import app.core.Log
import app.render.Vector2
import app.core.platform.device.MemoryMonitor
import rs.android.ui.util.FragmentUtil
import rs.android.ui.util.view.TextLinkUtil
import lib.base.android.ui.view.ViewUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.createListener
import rs.lib.mp.locale.Localizer
import yo.app.R
import yo.comments.CommentsAdapter
import yo.comments.CommentsAdapterItem
import yo.comments.CommentsFragment
import yo.comments.ReplyFragment
import yo.comments.model.Comment
import yo.comments.model.CommentsViewModel
import yo.comments.model.SignInViewModel
import core.app.ui.BaseFragment
import yo.host.Host
import yo.host.distribution.DistributionConfig
import yo.host.distribution.store.Store
import yo.host.ui.landscape.NavigationClickListener
import yo.host.ui.landscape.controller.LandscapeEditController
import yo.host.ui.landscape.controller.LocationBindingController
import yo.host.ui.landscape.dialog.BindingDialogBuilder
import yo.host.ui.landscape.dialog.BindingItemsAdapter
import yo.host.ui.landscape.dialog.UnlockDialogBuilder
import yo.host.ui.landscape.model.LandscapeViewItem
import yo.host.ui.landscape.repository.AuthorLandscapesRepository
import yo.host.ui.landscape.repository.LandscapeViewItemFactory
import yo.host.ui.landscape.repository.RecentLandscapesRepository
import yo.host.ui.landscape.state.data.BindingDialogState
import yo.host.ui.landscape.state.data.CommentsState
import yo.host.ui.landscape.state.data.EditorAction
import yo.host.ui.landscape.state.data.property.BindingPropertyState
import yo.host.ui.landscape.util.LandscapeShareUtil
import yo.host.ui.landscape.util.LandscapeViewUtil
import yo.host.ui.landscape.util.thumbnail.ThumbnailLoader
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.PropertyView
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.core.SkyEraserCore
import yo.skyeraser.ui.view.ProgressView

/**
 * Landscape card screen: header with the landscape card or thumbnail, binding property,
 * server info and comments.
 */
class LandscapeCardFragment() : BaseFragment() {
    /**
     * Fragment root view
     */
    private lateinit var rootView: ViewGroup

    /**
     * The "Please wait" view
     */
    private lateinit var progressView: ProgressView

    /**
     * Unlock dialog
     */
    private var dialog: AlertDialog? = null

    /**
     * Scoped to the activity through ViewModelProviders.of(activity), so it outlives this
     * fragment. Its loading state and load result drive the pending share and are cleared in
     * doDestroy.
     */
    private lateinit var cardViewModel: CardViewModel

    /**
     * True while a share was requested but card data or the manifest is not ready yet. It is
     * cleared by startShare, by onCardLoadingFinished, or by the finish listener added in
     * loadManifest, which checks that it is still set.
     */
    private var isSharePending = false

    /**
     * Created in doCreateView because it needs the AppCompatActivity, and disposed in
     * onDestroyView.
     */
    private lateinit var shareController: LandscapeCardShareController

    /**
     * Assigned in onHeaderViewBound. The logout click lambda registered just before that
     * assignment reads it only when the button is clicked.
     */
    private lateinit var commentsViewModel: CommentsViewModel

    /**
     * Loads the thumbnail shown in landscape orientation
     */
    private var landscapePreview: ThumbnailLoader? = null

    /**
     * An appcompat dialog, separate from the platform dialog above. It is stored and cleared only
     * through setBindingDialog and mirrors the dialog state sent by bindingController.
     */
    private var bindingDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Looked up in the header in onHeaderViewBound. It is only configured when the location is a
     * geo location.
     */
    private lateinit var bindingProperty: PropertyView

    /**
     * Currently visible landscape
     */
    private lateinit var landscapeItem: LandscapeViewItem

    /**
     * User edited some landscape via editor
     */
    private var edited: Boolean = false

    /**
     * Asynchronous manifest load task
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    /**
     * Found in the header view and installed as the support action bar in onHeaderViewBound;
     * tintToolbarChildren iterates its children.
     */
    private lateinit var toolbar: Toolbar

    /**
     * Status bar color to restore when the fragment is hidden
     */
    private var savedStatusBarColor: Int = 0
    /**
     * onCreate subscribes to its sky eraser and edited events, and it gets first refusal on
     * activity results. It is disposed in doDestroy.
     */
    private val editorController = LandscapeEditController()
    /**
     * Configured only for geo locations. Its isBindingChanged and getSelectedItem values are read
     * by doBackPressed and finishWithCode.
     */
    private val bindingController = LocationBindingController()

    /**
     * Bundle.getBoolean returns false for a missing key, so checkNotNull only fails when there is
     * no arguments bundle at all.
     */
    private val isGeoLocation: Boolean by lazy {
        checkNotNull(arguments?.getBoolean("isGeoLocation"))
    }

    /**
     * getString returns null for a missing key, so a missing "locationName" throws here on first
     * access.
     */
    private val locationName: String by lazy {
        checkNotNull(arguments?.getString("locationName"))
    }

    /**
     * A missing key reads as 0. createArguments always writes it, defaulting to 1.
     */
    private val bindingType: Int by lazy {
        checkNotNull(arguments?.getInt("bindingType"))
    }

    private val blackColor = Color.BLACK

    /**
     * One and a half times the utility thumbnail size. For example, 200 px becomes 300 px. The
     * thumbnail is sized to this square, and in landscape orientation the open button is twice
     * this width.
     */
    private val thumbnailSize: Int by lazy {
        (LandscapeViewUtil.getThumbnailSize(checkNotNull(activity)) * 1.5f).toInt()
    }

    /**
     * Null until onHeaderViewBound runs. Until then authorView and nightIcon return null,
     * updateOpenButton does nothing, and thumbnailContainer and logoutButton throw.
     */
    private var headerView: View? = null

    init {
        logTag = "LandscapeCardFragment"
    }

    /**
     * A single instance reused each time updateOpenButton rebinds the button.
     */
    private val openClickListener = View.OnClickListener {
        openLandscape()
    }

    /**
     * An edit takes precedence: it finishes with code 12 and consumes the back press. A changed
     * binding on the selected landscape sets RESULT_OK and finishes, but still returns whatever
     * the base class decides.
     */
    override fun doBackPressed(): Boolean {
        if (edited) {
            finishWithCode(12, Bundle())
            return true
        }
        if (landscapeItem.isSelected && bindingController.isBindingChanged) {
            finishWithCode(Activity.RESULT_OK, Bundle())
        }
        return super.doBackPressed()
    }

    /**
     * Only the header adapter is added here. The footer and comments adapters are appended later
     * from onHeaderViewBound, once the header view exists.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutId = if (isPortrait) R.layout.landscape_card_fragment else R.layout.landscape_card_fragment_land
        Log.debug("LandscapeCardFragment", "doCreateView: isPortrait=$isPortrait")
        val rootView = inflater.inflate(layoutId, container, false) as ViewGroup
        this.rootView = rootView
        val activity = checkNotNull(activity) as AppCompatActivity
        // rootView must be assigned before this point because the recyclerView getter below looks
        // it up through rootView.
        shareController = LandscapeCardShareController(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))

        // SHARED_STABLE_IDS makes ConcatAdapter require stable ids from every child adapter, which
        // is why each adapter added here or later calls setHasStableIds(true).
        val concatConfig = ConcatAdapter.Config.Builder().setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS).build()
        val concatAdapter = ConcatAdapter(concatConfig)
        concatAdapter.addAdapter(HeaderViewAdapter(object : HeaderViewHolder.Listener {
            override fun onViewBound(view: View) {
                onHeaderViewBound(view)
            }
        }).also { it.setHasStableIds(true) })
        recyclerView.adapter = concatAdapter

        return this.rootView
    }

    /**
     * The view model is activity-scoped, so the listeners on its two signals are cleared here;
     * otherwise they would keep calling into this destroyed fragment.
     */
    override fun doDestroy() {
        editorController.dispose()
        cardViewModel.getLoadingState().clearListeners()
        cardViewModel.getLoadResult().clearListeners()
        super.doDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The editor controller consumes results for the request codes it started; everything else
        // falls through to the base class.
        if (editorController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Reads the item from arguments and subscribes to the editor controller's events before any
     * view exists.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = checkNotNull(activity)
        cardViewModel = ViewModelProviders.of(activity).get(CardViewModel::class.java)
        // The parcel's landscapeInfo is replaced with the entry from LandscapeInfoCollection. It
        // may be null here, and the landscapeInfo getter throws if it is read while still null.
        this.landscapeItem = checkNotNull(arguments?.getParcelable<LandscapeViewItem>("item")).apply {
            this.landscapeInfo = LandscapeInfoCollection.get(this.landscapeId)
        }
        Log.debug("LandscapeCardFragment", "onCreate: $landscapeItem")

        setOptionsMenuEnabled(true)

        // Sky eraser actions are turned into SkyEraserActivity launches in handleSkyEraserAction.
        editorController.onSkyEraserAction.add(createListener { action: EditorAction? ->
            handleSkyEraserAction(checkNotNull(action))
        })

        // Any edit marks the card edited. An edit to a different landscape ends the screen with
        // code 12. An edit to this landscape rebuilds the item as an "author" item and refreshes
        // the visible card or thumbnail and its info.
        editorController.onLandscapeEdited.add(createListener { locationId: String? ->
            edited = true

            if (landscapeItem.landscapeId != locationId) {
                finishWithCode(12, Bundle())
            } else {
                checkNotNull(locationId)
                val skyEraser = SkyEraserCore(activity)
                val info = checkNotNull(LandscapeInfoCollection.get(locationId))

                landscapeItem = LandscapeViewItemFactory.create("author", info, skyEraser)

                if (isPortrait) {
                    cardFragment.reload()
                } else {
                    setupThumbnail()
                }

                // landscapeInfo here reads from the rebuilt landscapeItem assigned just above.
                bindLandscapeInfo(landscapeInfo)
            }
        })
    }

    /**
     * An "author" item gets edit, delete and properties; a "recent" item gets only delete; share
     * is always shown. For example, categoryId "recent" gives share and delete.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.landscape_card_menu, menu)
        val isOwned = "author" == landscapeItem.categoryId
        val isRecent = "recent" == landscapeItem.categoryId
        var item = menu.findItem(R.id.action_edit)
        item.title = Localizer.get("Edit")
        item.isVisible = isOwned
        item = menu.findItem(R.id.action_share)
        item.title = Localizer.get("Share")
        item.isVisible = true
        item = menu.findItem(R.id.action_delete)
        item.title = Localizer.get("Delete")
        item.isVisible = isRecent || isOwned
        item = menu.findItem(R.id.action_props)
        item.title = Localizer.get("Properties")
        item.isVisible = isOwned
        // The toolbar children are re-tinted because inflating the menu can add new children to
        // the toolbar.
        tintToolbarChildren()
    }

    override fun onDestroyView() {
        // The unlock dialog is dismissed so it does not outlive the view.
        dialog?.apply {
            dismiss()
            dialog = null
        }

        bindingController.dispose()

        shareController.dispose()

        // The finish listeners are removed before cancelling, so a late finish cannot bind info
        // into a view that no longer exists.
        manifestLoadTask?.apply {
            onFinishSignal.removeAll()
            cancel()
            manifestLoadTask = null
        }

        landscapePreview?.apply {
            dispose()
            landscapePreview = null
        }

        super.onDestroyView()
    }

    /**
     * Restores the status bar color and the orientation when hidden, makes the status bar black when shown in portrait
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val sdk = Build.VERSION.SDK_INT
        val activity = checkNotNull(activity)
        // Restores the color saved in onHeaderViewBound and releases any orientation lock.
        if (hidden) {
            if (sdk >= Build.VERSION_CODES.LOLLIPOP)
                activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            // On showing again in portrait the status bar is repainted black, matching
            // onHeaderViewBound.
            if (isPortrait) {
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) activity.window.statusBarColor = blackColor
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every handled item returns true; unknown ids go to the base class.
        when (item.itemId) {
            R.id.action_delete -> confirmDelete()
            R.id.action_edit -> editLandscape()
            R.id.action_props -> showProperties()
            R.id.action_share -> onShareClick()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        // Re-evaluates the license each time the fragment starts so the button label matches it.
        // This has no effect before the header is bound.
        updateOpenButton()
        super.onStart()
    }

    /**
     * Called on "Properties" item of the options menu
     */
    private fun showProperties() {
        editorController.openProperties(landscapeItem)
    }

    /**
     * Called on "Edit" item of the options menu
     */
    private fun editLandscape() {
        editorController.edit(landscapeItem)
    }

    /**
     * Called when user clicked "Open" button or the card to view the landscape
     */
    private fun openLandscape() {
        val host = Host.geti()
        // A free license with a premium item diverts to the unlock dialog instead of returning the
        // landscape.
        if (host.getModel().getLicenseManager().isFree() && landscapeItem.isPremium) {
            showUnlockDialog()
            return
        }
        finishWithLandscape()
    }

    /**
     * Sets the label and icon from the license state: "Unlock landscape" with a key icon, or
     * "Open" with no icon. In landscape orientation it also widens the button to twice
     * thumbnailSize, for example 600 px when thumbnailSize is 300.
     */
    private fun updateOpenButton() {
        val headerView = headerView
        if (headerView != null) {
            val button = headerView.findViewById<View>(R.id.button) as MaterialButton?
            if (button != null) {
                val host = Host.geti()
                if (host.getModel().getLicenseManager().isFree() && landscapeItem.isPremium) {
                    button.text = Localizer.get("Unlock landscape")
                    button.icon = ContextCompat.getDrawable(checkNotNull(activity), R.drawable.ic_key_24dp_v)
                } else {
                    button.icon = null
                    button.text = Localizer.get("Open")
                }

                button.setOnClickListener(openClickListener)
                if (!isPortrait) {
                    val layoutParams = button.layoutParams
                    layoutParams.width = thumbnailSize * 2
                    button.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Called on "Share" item of the options menu
     */
    private fun onShareClick() {
        // Repeated taps are ignored while a share is already waiting for data.
        if (isSharePending) return

        val activity = checkNotNull(activity)
        // Content-URL and local landscapes are shared straight through a chooser with request code
        // 11, without loading card data.
        if (LandscapeInfo.isContentUrl(landscapeItem.landscapeId) || LandscapeInfo.isLocal(landscapeItem.landscapeId)) {
            startActivityForResult(LandscapeShareUtil.createChooserIntent(LandscapeShareUtil.createShareIntent(activity, landscapeInfo)), 11)
            return
        }

        Log.debug("LandscapeCardFragment", "onShareClick: " +
                "isLoading=${cardViewModel.getLoadingState().getValue()} " +
                "isLoaded=${cardViewModel.getLoadResult().getValue()}")

        // If the card is still loading, the share waits for onCardLoadingFinished. If there is no
        // loaded data, a load starts. If there is data but no manifest, the manifest is loaded.
        // Only when none of these apply does the share start immediately.
        if (cardViewModel.getLoadingState().getValue()) {
            isSharePending = true
        } else {
            val result = cardViewModel.getLoadResult().getValue()
            if (result?.getData() == null) {
                isSharePending = true
                cardViewModel.load(landscapeItem)
            } else if (!landscapeInfo.hasManifest()) {
                isSharePending = true
                loadManifest()
            }
        }

        // While a share is pending, the progress view stays visible until a finish handler hides
        // or replaces it.
        if (isSharePending) {
            ViewUtils.setVisible(progressView, true)
            return
        }
        startShare()
    }

    /**
     * Show a dialog to unlock the landscape
     */
    private fun showUnlockDialog() {
        Log.debug("LandscapeCardFragment", "onUnlockClicked")

        // Only one unlock dialog at a time; the onDismissed listener below resets the field so
        // another dialog can be shown.
        if (dialog != null) {
            Log.debug("LandscapeCardFragment", "onUnlockClicked: dialog is still visible")
            return
        }

        val builder = UnlockDialogBuilder(activity!!)
        // Both listeners are one-shot. Closing the dialog dismisses it, and dismissal then clears
        // the reference.
        builder.onDismissed.addOnce(createListener { _: Any? -> dialog = null })
        builder.onCloseRequest.addOnce(createListener { _: Any? -> dialog?.dismiss() })
        val dialog = builder.create(landscapeItem.landscapeId)
        dialog.show()
        this.dialog = dialog
    }

    /**
     * Finish with the landscape of this card
     */
    private fun finishWithLandscape() {
        val extras = Bundle()
        // The result URI is the landscape id parsed as a Uri. "edited" is only added when an
        // editor change happened.
        if (edited) extras.putBoolean("edited", true)
        finishWithCode(Activity.RESULT_OK, extras, Uri.parse(landscapeItem.landscapeId))
    }

    /**
     * Perform an operation to delete the landscape
     */
    private fun performDelete() {
        showLoadingProgress()

        // The menu shows delete only for "recent" and "author" items. The repository callback
        // receives a success flag.
        when (landscapeItem.categoryId) {
            "recent" -> RecentLandscapesRepository.delete(landscapeItem) {
                onDeleteFinished(it)
            }
            "author" -> AuthorLandscapesRepository.delete(landscapeItem) {
                onDeleteFinished(it)
            }
            else -> throw IllegalStateException("Not implemented")
        }
    }

    private fun onDeleteFinished(isSuccess: Boolean) {
        hideProgress()
        if (isSuccess) {
            // Result code 11 tells the caller the landscape was deleted; a failure only shows a
            // toast and keeps the screen open.
            finishWithCode(11, Bundle())
        } else {
            Toast.makeText(activity, Localizer.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts sharing the landscape
     */
    private fun startShare() {
        Log.debug("LandscapeCardFragment", "startShare")

        // Cleared first so that a later tap on share can start a new request.
        isSharePending = false

        // Callbacks are rebound on every share. Progress from the controller toggles the same
        // progress view used while waiting.
        shareController.setOnError { errorMsg -> showError(errorMsg) }

        shareController.setOnProgress { isLoading -> ViewUtils.setVisible(progressView, isLoading) }

        shareController.setOnStartActivity { intent: Intent -> startActivityForResult(intent, 11) }

        shareController.share(landscapeItem)
    }

    /**
     * Called when details card header view has been created and bound to data
     * @param view the header view
     */
    private fun onHeaderViewBound(view: View) {
        Log.debug("LandscapeCardFragment", "onHeaderViewBound: " +
                "isHidden=${isHidden}, " +
                "isVisible=${isVisible}")

        // Stored first because most getters below, such as logoutButton, authorView and
        // thumbnailContainer, look views up through headerView.
        headerView = view
        val activity = checkNotNull(activity) as AppCompatActivity
        toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(NavigationClickListener(activity))

        // In portrait the toolbar is made transparent so it overlays the card, and its existing
        // children are made transparent too.
        if (isPortrait) {
            val transparentColor: Int = ContextCompat.getColor(
                    activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(transparentColor)
            tintToolbarChildren()
        }
        // The current color is saved before being replaced, so onHiddenChanged can restore it.
        if (isPortrait && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = blackColor
        }

        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // These listeners sit on the activity-scoped view model and are removed only in doDestroy.
        cardViewModel.getLoadingState().add(createListener { value: Boolean? ->
            onCardLoading(checkNotNull(value))
        })

        // A load counts as successful only when the result carries data; a null result also counts
        // as failure.
        cardViewModel.getLoadResult().add(createListener { value: CardLoadResult? ->
            onCardLoadingFinished(value?.getData() != null)
        })

        // Portrait hosts a CardFragment inside the header; landscape orientation shows a static
        // thumbnail instead.
        if (isPortrait) {
            attachCardFragment(view as ViewGroup)
        } else {
            setupThumbnail()
        }

        val landscapeId = landscapeItem.landscapeId
        val title = "Landscape"
        setTitle(Localizer.get(title))
        // progressView is only assigned here, so showLoadingProgress, hideProgress and the share
        // flow need the header to be bound first.
        progressView = rootView.findViewById<View>(R.id.main_progress) as ProgressView
        updateOpenButton()

        logoutButton.text = Localizer.get("Logout")
        logoutButton.setOnClickListener { commentsViewModel.signOut() }

        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        commentsViewModel = ViewModelProviders.of(activity).get(CommentsViewModel::class.java)
        commentsViewModel.getLogoutVisible().observe(viewLifecycleOwner, Observer { value: Boolean ->
            ViewUtils.setVisible(logoutButton, value)
        })
        commentsViewModel.getProgressVisible().observe(viewLifecycleOwner, Observer { show: Boolean ->
            if (show) {
                showLoadingProgress()
            } else {
                hideProgress()
            }
        })

        val loginViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        // While sign-in is busy the logout button is disabled.
        loginViewModel.setOnBusyChange { isBusy ->
            logoutButton.isEnabled = !isBusy
        }

        // An item that asks for its title replaces the generic "Landscape" title; a null title
        // falls back to it.
        if (landscapeItem.showTitle) {
            setTitle(Localizer.get(landscapeItem.title ?: title))
        }

        // Non-native landscapes bind their info once the manifest task succeeds. Native ones bind
        // at once if the collection has them.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            createManifestLoadTask()
        } else {
            LandscapeInfoCollection.get(landscapeItem.landscapeId)?.let {
                bindLandscapeInfo(it)
            }
        }

        bindingProperty = view.findViewById<PropertyView>(R.id.landscape_binding)
        if (isGeoLocation) {
            setupBindingProperty()
            setupBindingController()
        }

        // Remote and native landscapes get a ServerInfoFragment. Any earlier instance with the
        // same tag is removed first so only one is attached.
        if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
            FragmentUtil.removeByTag(childFragmentManager, "ServerInfoFragment")

            val fragment = ServerInfoFragment.newInstance(landscapeItem)
            // commitNow adds the fragment synchronously, so attachView below can be called on it
            // right away.
            childFragmentManager.beginTransaction().add(fragment, "ServerInfoFragment").commitNow()
            val inflater = ViewUtils.getLayoutInflater(view)
            val serverInfoFragmentHeader = inflater.inflate(R.layout.landscape_card_server_info_fragment, view as ViewGroup, false) as ViewGroup
            val frame = view.findViewById<View>(R.id.server_info_fragment) as ViewGroup
            frame.addView(serverInfoFragmentHeader)
            fragment.attachView(serverInfoFragmentHeader)
        }

        // Comments appear only when the item has them and the store is not HUAWEI. The footer is
        // appended first, then attachCommentsFragment inserts the comments adapter at index 1,
        // giving the order header, comments, footer that the footerAdapter getter relies on.
        if (landscapeItem.hasComments() && DistributionConfig.store != Store.HUAWEI) {
            val itemViewListener = object : FooterViewHolder.Listener {
                override fun onActionClick() {
                    commentsViewModel.onFooterActionClick()
                }
            }

            val footerAdapter = FooterViewAdapter()
            footerAdapter.setHasStableIds(true)
            footerAdapter.setListener(itemViewListener)
            concatAdapter.addAdapter(footerAdapter)
            attachCommentsFragment(view as ViewGroup, concatAdapter)
        }
    }

    /**
     * Both listeners are registered before setBindingType and start, so any state the controller
     * emits while starting reaches the property view and dialog handlers.
     */
    private fun setupBindingController() {
        bindingController.also { controller ->
            controller.isGeoLocation = isGeoLocation
            controller.locationName = locationName
            controller.onPropertyStateChange.add(object : EventListener<BindingPropertyState> {
                override fun onEvent(value: BindingPropertyState?) {
                    updateBindingProperty(checkNotNull(value))
                }
            })
            controller.onDialogStateChange.add(object : EventListener<BindingDialogState> {
                override fun onEvent(value: BindingDialogState?) {
                    handleBindingDialog(checkNotNull(value))
                }
            })
            controller.setBindingType(bindingType)
            controller.start()
        }
    }

    private fun setupBindingProperty() {
        // Applies the base content margin as top and bottom padding; clicks are forwarded to the
        // controller, which answers with property or dialog state events.
        val padding = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(padding)
        bindingProperty.setTitle(Localizer.get("Where to show the landscape?"))
        bindingProperty.setOnClickListener { bindingController.onPropertyClick() }
    }

    /**
     * Called from [bindingController] in case changes to properties require to show or change the
     * displayed dialog to pick one of the options
     *
     * @param data contains dialog state to change or apply
     */
    private fun handleBindingDialog(data: BindingDialogState) {
        // Hide dialog explicitly
        if (bindingDialog != null && !data.isVisible) {
            // The field is cleared directly because dismiss may also trigger the onDismiss
            // listener, which clears it again.
            bindingDialog!!.dismiss()
            setBindingDialog(null)
            return
        }

        // Update dialog state
        if (bindingDialog != null && data.isVisible) {
            // An open dialog only has its selected index updated in place, instead of being
            // rebuilt.
            val listView = bindingDialog!!.listView
            val adapter = listView.adapter as BindingItemsAdapter
            adapter.setSelectedIndex(data.selectedIndex)
            return
        }

        // Show new dialog
        if (!data.isVisible) return

        val builder = BindingDialogBuilder()
        builder.title = Localizer.get("Where to show the landscape?")
        builder.details = data.details
        builder.selectedIndex = data.selectedIndex
        builder.items = checkNotNull(data.items)
        // Cancel and dismiss are reported separately. Only dismiss clears the stored dialog, and
        // it does so before notifying the controller.
        builder.onCancel.addOnce(createListener { _: Any? -> bindingController.onDialogCancelled() })
        builder.onDismiss.addOnce(createListener { _: Any? ->
            setBindingDialog(null)
            bindingController.onDialogDismissed()
        })
        // Unlike the other two listeners this one is not one-shot, so every selection is forwarded
        // to the controller.
        builder.onItemSelected.add(createListener { index: Int? ->
            bindingController.selectItem(checkNotNull(index))
        })

        val dialog = builder.create(checkNotNull(activity))
        dialog.show()
        setBindingDialog(dialog)
    }

    /**
     * Called when state of the controller changes and the property item needs to be updated
     */
    private fun updateBindingProperty(data: BindingPropertyState) {
        // The controller decides both whether the property row is visible and what its summary
        // text says.
        ViewUtils.setVisible(bindingProperty, data.isVisible)
        bindingProperty.setSummary(data.summary)
    }

    /**
     * Set [bindingDialog]
     */
    private fun setBindingDialog(dialog: androidx.appcompat.app.AlertDialog?) {
        bindingDialog = dialog
    }

    /**
     * Adds a headless CardFragment, inflates its layout into the card_fragment frame and hands it
     * the view. The parameter is the header view, not the fragment's rootView field, and a click
     * anywhere on it opens the landscape.
     */
    private fun attachCardFragment(rootView: ViewGroup) {
        FragmentUtil.removeByTag(childFragmentManager, "CardFragment")
        val fragment = CardFragment.newInstance(landscapeItem)

        childFragmentManager.beginTransaction().add(fragment, "CardFragment").commitNow()

        val headerView = ViewUtils.getLayoutInflater(rootView).inflate(R.layout.card_fragment_layout, rootView, false)
        (rootView.findViewById<View>(R.id.card_fragment) as ViewGroup).addView(headerView)
        rootView.setOnClickListener { openLandscape() }
        fragment.attachView(headerView)
    }

    private fun attachCommentsFragment(container: ViewGroup, adapter: ConcatAdapter) {
        // Any earlier instance is removed by tag, and commitNow makes the new fragment ready
        // before attachView is called.
        FragmentUtil.removeByTag(childFragmentManager, "ReplyFragment")

        val replyFragment = ReplyFragment()
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()

        val sendFragment = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        replyFragment.setOnVisibilityChange {
            // This reads the commentsFragment getter, which looks the fragment up by tag when the
            // callback runs, because the local val of the same name is declared further down.
            commentsFragment.setInteractive(!it)
        }
        replyFragment.attachView(sendFragment)
        // Touches on the list are routed to onCommentsTouchEvent, which closes an open reply
        // panel.
        recyclerView.setOnTouchListener { _, event -> onCommentsTouchEvent(event) }

        FragmentUtil.removeByTag(childFragmentManager, "CommentsFragment")
        val commentsFragment = CommentsFragment.newInstance(landscapeItem.id, commentHex)
        // The footerAdapter getter runs when the status changes, by which time the insert below
        // has shifted the footer to index 2.
        commentsFragment.setOnStatusChange { status: CommentsState -> footerAdapter.setStatus(status) }

        childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commitNow()

        val commentsAdapter = CommentsAdapter()
        // Inserting at index 1 places comments between the header at 0 and the footer.
        adapter.addAdapter(1, commentsAdapter)

        commentsFragment.attachView(container, commentsAdapter)
        // Scrolls the tapped comment into view, then opens the reply panel with the hint. The
        // nested layout callback re-aligns the comment to the list bottom after the layout pass
        // that follows opening the reply.
        commentsViewModel.setOnReplyClick { position: Int, comment: Comment ->
            val hint = Localizer.format("Reply to {0}", comment.getAuthorName())
            scrollToComment(position) {
                ViewUtils.doOnNextGlobalLayout(recyclerView) {
                    Log.debug("LandscapeCardFragment", "onGlobalLayout: ${recyclerView} ${recyclerView.height}")
                    scrollItemToBottom(position)
                }
                replyFragment.open(comment, hint)
            }
        }
    }

    /**
     * Both getters go through headerView and throw before the header is bound or if the layout
     * lacks these ids.
     */
    private val thumbnailView: ImageView
        get() {
            return thumbnailContainer.findViewById<View>(R.id.thumbnail) as ImageView
        }

    private val thumbnailContainer: View
        get() {
            return checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))
        }

    /**
     * Loads the landscape thumbnail into the header
     */
    private fun setupThumbnail() {
        // Any previous loader is disposed so only one loader delivers bitmaps.
        landscapePreview?.dispose()

        // Caps the author text at the thumbnail width minus two content margins. For example, 300
        // − 2 × 16 = 268 px.
        authorView?.maxWidth = thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2

        val layoutParams = thumbnailView.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        thumbnailView.layoutParams = layoutParams

        val activity = checkNotNull(activity)
        val landscapePreview = ThumbnailLoader(activity)
        // The request is for a square bitmap of thumbnailSize on each side.
        landscapePreview.setSize(Vector2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        landscapePreview.onBitmapReady.add(createListener { bitmap: Bitmap? ->
            if (bitmap != null) {
                thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
                thumbnailView.setImageBitmap(bitmap)
            }
        })
        landscapePreview.load(landscapeItem)
        this.landscapePreview = landscapePreview

        thumbnailContainer.setOnClickListener { openLandscape() }
    }

    /**
     * Only one task may exist at a time; a second call throws. The finish listener binds info only
     * on success and when the collection has an entry, and it always clears the field.
     */
    private fun createManifestLoadTask(): LandscapeManifestLoadTask {
        if (manifestLoadTask != null) {
            throw IllegalStateException("Manifest load task already created")
        }

        val manifestLoadTask = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        manifestLoadTask.onFinishSignal.add(createListener { _: Event? ->
            if (manifestLoadTask.isSuccess) {
                val info = LandscapeInfoCollection.get(landscapeItem.landscapeId)
                if (info != null) {
                    // Fills the item's info only when it is missing, which keeps the landscapeInfo
                    // getter from throwing later.
                    if (landscapeItem.landscapeInfo == null) {
                        landscapeItem.landscapeInfo = info
                    }
                    bindLandscapeInfo(info)
                }
            }
            this.manifestLoadTask = null
        })
        this.manifestLoadTask = manifestLoadTask
        manifestLoadTask.start()
        return manifestLoadTask
    }

    private fun loadManifest() {
        // Reuses a running task or starts a new one. Its extra listener continues the pending
        // share, and it requires isSharePending to still be set when the task finishes.
        val manifestLoadTask = manifestLoadTask ?: createManifestLoadTask()

        manifestLoadTask.onFinishSignal.add(createListener { _: Event? ->
            check(isSharePending)

            isSharePending = false
            if (manifestLoadTask.isSuccess) {
                startShare()
            } else {
                showError()
            }
        })
    }

    /**
     * Shows the author as a link to the photo URL only when photoAuthor is non-empty. The night
     * icon is shown only when some view has ID_NIGHT, and a null view list hides it.
     */
    private fun bindLandscapeInfo(info: LandscapeInfo) {
        val manifest = info.manifest

        val defaultView = manifest.defaultView

        val hasAuthor = defaultView.photoAuthor.isNotEmpty()
        authorView?.visibility = if (hasAuthor) View.VISIBLE else View.GONE

        if (hasAuthor) {
            val photoAuthor = defaultView.photoAuthor
            val photoUrl = manifest.defaultView.photoUrl
            authorView?.let {
                // A click on the author text opens photoUrl through MemoryMonitor.openUrl.
                TextLinkUtil.setLink(it, photoAuthor, { _: View -> MemoryMonitor.openUrl(photoUrl) })
            }
        }

        val showNight = manifest.views?.any { LandscapeViewInfo.ID_NIGHT == it.id } ?: false
        nightIcon?.visibility = if (showNight) View.VISIBLE else View.GONE
    }

    /**
     * Returns null before the header is bound or when the layout has no author view. On SDK
     * versions above KITKAT it sets a bold typeface on each access.
     */
    private val authorView: TextView?
        get() {
            val headerView = headerView
            if (headerView != null) {
                val author = headerView.findViewById<View>(R.id.author) as TextView?
                if (author != null) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        author.typeface = Typeface.DEFAULT_BOLD
                    }
                    return author
                }
            }
            return null
        }

    private val nightIcon: AppCompatImageView?
        get() {
            val headerView = headerView
            // Null before the header is bound or when the current layout has no night icon.
            return if (headerView != null) headerView.findViewById<View>(R.id.night) as AppCompatImageView? else null
        }

    /**
     * The cast throws if no CardFragment is attached; it is read only on the portrait path, where
     * attachCardFragment adds one.
     */
    private val cardFragment: CardFragment
        get() {
            return childFragmentManager.findFragmentByTag("CardFragment") as CardFragment
        }

    /**
     * Throws while the item has no info, for example before a non-native manifest has loaded.
     */
    private val landscapeInfo: LandscapeInfo
        get() {
            return checkNotNull(landscapeItem.landscapeInfo)
        }

    /**
     * Throws when the header is not bound or has no logout button.
     */
    private val logoutButton: Button
        get() {
            return checkNotNull(headerView?.findViewById<View>(R.id.logout) as Button?)
        }

    private val footerAdapter: FooterViewAdapter
        get() {
            // Index 2 is valid only after the comments adapter has been inserted between the
            // header and the footer.
            return concatAdapter.adapters[2] as FooterViewAdapter
        }

    private val commentsFragment: CommentsFragment
        get() {
            return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
        }

    private val replyFragment: ReplyFragment
        get() {
            return childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
        }

    /**
     * Optional; passed to CommentsFragment and may be null when createArguments got none.
     */
    private val commentHex: String?
        get() {
            val arguments = arguments
            return arguments?.getString("commentHex")
        }

    /**
     * Scrolls the comments list to the comment at [position], waiting for its view when it is not laid out yet
     */
    private fun scrollToComment(position: Int, action: () -> Unit) {
        // Positions are indexes within the comments adapter. The concatenated list has the header
        // at index 0, so comment 3 is list position 4, hence the +1 below.
        val commentsAdapter = concatAdapter.adapters[1] as CommentsAdapter
        val item = commentsAdapter.getItem(position) as CommentsAdapterItem

        // A comment without a view holder is not laid out yet. The list first scrolls it to the
        // top, waits for another layout so its height is known, then aligns it to the bottom
        // before running the action.
        if (item.getViewHolder() == null) {
            ViewUtils.doOnNextGlobalLayout(recyclerView) {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, 0)
                ViewUtils.doOnNextGlobalLayout(recyclerView) {
                    scrollItemToBottom(position)
                    action()
                }
            }
            return
        }

        scrollItemToBottom(position)
        action()
    }

    /**
     * Scrolls the list so that the comment at [position] ends at the bottom of the list
     */
    private fun scrollItemToBottom(position: Int) {
        val commentsAdapter = concatAdapter.adapters[1] as CommentsAdapter
        val item = commentsAdapter.getItem(position) as CommentsAdapterItem
        Log.debug("LandscapeCardFragment", "scrollItemToTheBottom: scroll to item " + item.getComment())
        var offset = 0
        val viewHolder = item.getViewHolder()
        if (viewHolder != null) {
            // The offset puts the item's bottom one double margin above the list bottom. For
            // example, 1000 − 200 − 32 = 768 px from the top.
            offset = recyclerView.height - viewHolder.itemView.height - resources.getDimensionPixelSize(R.dimen.double_content_margin)
        }
        // No scroll happens when the item has no view holder or is too tall for a positive offset.
        if (offset > 0) {
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, offset)
        }
    }

    private fun showError(message: String? = null) {
        // A null message falls back to the localized "Error".
        val text = message ?: Localizer.get("Error")
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Closes the open reply panel when the comments list is touched
     */
    private fun onCommentsTouchEvent(event: MotionEvent): Boolean {
        // A finger lift while the reply panel is open closes the panel and consumes the event.
        // Otherwise the event is left to the list.
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isOpen()) {
            replyFragment.close()
            return true
        }
        return false
    }

    /**
     * State of the user visible card has changed
     * @param isLoading card fragment is busy
     */
    private fun onCardLoading(isLoading: Boolean) {
        Log.debug("LandscapeCardFragment", "onCardLoading: " +
                "loading=${isLoading} " +
                "isSharePending=${isSharePending}")

        // Progress is shown or hidden only while a share is waiting; other loading changes do not
        // touch it.
        if (!isSharePending) {
            isSharePending = false
            return
        }

        ViewUtils.setVisible(progressView, isLoading)
    }

    /**
     * Card loading has finished
     * @param isSuccess true if the currently shown landscape is ready for action, false otherwise
     */
    private fun onCardLoadingFinished(isSuccess: Boolean) {
        Log.debug("LandscapeCardFragment", "onCardLoadingFinished: " +
                "loaded=${isSuccess} " +
                "isSharePending=${isSharePending}")

        // A successful load with no manifest still pending hands off to loadManifest and returns
        // early, keeping isSharePending true because that listener checks it. Otherwise the share
        // starts or an error is shown, and the flag is cleared.
        if (isSharePending) {
            if (isSuccess) {
                if (!landscapeInfo.hasManifest()) {
                    loadManifest()
                    return
                }
                startShare()
            } else {
                showError()
            }
        }
        isSharePending = false
    }

    private fun confirmDelete() {
        // "Yes" runs performDelete; "No" only closes the dialog.
        val builder = AlertDialog.Builder(activity)
        val message = Localizer.format("Delete landscape \"{0}\"?", landscapeItem.title)
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.get("Yes")) { _, _ -> performDelete() }
        builder.setNegativeButton(Localizer.get("No")) { _, _ -> }
        builder.create().show()
    }

    /**
     * Show "Please wait..." progress
     */
    private fun showLoadingProgress() {
        val text = Localizer.get("Please wait...")
        progressView.setText(text)
        // Progress shown here cannot be cancelled by the user; only hideProgress or the share
        // progress callback removes it.
        progressView.setCancelable(false)
        ViewUtils.setVisible(progressView, true)
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progressView, false)
    }

    private val recyclerView: RecyclerView
        get() {
            // Looked up on each access through rootView, so it needs doCreateView to have run.
            return rootView.findViewById<View>(R.id.recycler_view) as RecyclerView
        }

    private val concatAdapter: ConcatAdapter
        get() {
            // Throws if the adapter was never set.
            return checkNotNull(recyclerView.adapter) as ConcatAdapter
        }

    /**
     * Finishes the activity with the given result code, arguments and extras
     */
    private fun finishWithCode(code: Int, extras: Bundle, data: Uri? = null) {
        Log.debug("LandscapeCardFragment", "finishWithCode: code=${code}")
        // For geo locations with a changed binding, the selected item is added under
        // "bindingPropItem".
        if (isGeoLocation) {
            if (bindingController.isBindingChanged) {
                extras.putInt("bindingPropItem", bindingController.getSelectedItem())
            }
        }
        val activity = checkNotNull(activity)
        val intent = Intent()
        // The original arguments are copied first, so extras with the same keys override them.
        intent.putExtras(checkNotNull(arguments))
        intent.putExtras(extras)
        if (data != null) intent.data = data
        activity.setResult(code, intent)
        activity.finish()
    }

    private fun handleSkyEraserAction(data: EditorAction) {
        val intent: Intent
        // Properties and edit actions open SkyEraserActivity with different intent actions, and
        // any other action id is ignored. The action id doubles as the request code, so the result
        // reaches editorController through onActivityResult.
        if (data.actionId == LandscapeEditController.ACTION_PROPERTIES) {
            intent = Intent(activity, SkyEraserActivity::class.java)
            intent.action = "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES"
        } else if (data.actionId == LandscapeEditController.ACTION_EDIT) {
            intent = Intent(activity, SkyEraserActivity::class.java)
            intent.action = "yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE"
        } else {
            return
        }

        intent.data = data.uri

        startActivityForResult(intent, data.actionId)
    }

    /**
     * Makes the backgrounds of the toolbar children transparent
     */
    private fun tintToolbarChildren() {
        val activity = checkNotNull(activity)
        // Only direct children of the toolbar are made transparent.
        for (i in 0 until toolbar.childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    private val isPortrait: Boolean
        get() = DeviceProfile.isPortraitOnly || resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    companion object {
        /**
         * Builds the bundle read by the lazy properties, onCreate and commentHex. bindingType
         * defaults to 1 and commentHex may be null.
         */
        fun createArguments(locationName: String,
                            isGeoLocation: Boolean,
                            landscapeItem: Parcelable,
                            bindingType: Int = 1,
                            commentHex: String? = null): Bundle {
            return Bundle().also {
                it.putString("locationName", locationName)
                it.putBoolean("isGeoLocation", isGeoLocation)
                it.putInt("bindingType", bindingType)
                it.putParcelable("item", landscapeItem)
                it.putString("commentHex", commentHex)
            }
        }
    }
}
