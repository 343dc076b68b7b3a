/*
 * Provides a location search panel: a text field with back, voice and clear buttons above a list
 * of suggestions. The panel also has progress, error, no-results and hint sections. Call
 * initialize() once the layout is in place and before anything else: it wires the listeners and
 * sets state to 0. After that, the state setter chooses which sections are visible. User actions
 * reach outside code only through the public Signal fields. The list data lives in itemController,
 * and the item methods change it and then notify the RecyclerView adapter so the two stay in step.
 */
package yo.host.ui.location.organizer.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.util.ArrayList
import java.util.Collections

import app.core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localizer
import rs.lib.mp.thread.ThreadChecker
import rs.lib.util.Utils

import yo.app.R
import yo.app.view.ads.NativeBannerViewController

/**
 * Child views are looked up with findViewById each time they are read and are never cached, so the
 * inflated layout must contain every id used below.
 */
class LocationSearchView : RelativeLayout {

  /**
   * The display mode. It starts at -1, which may never be assigned, so the first valid assignment
   * always runs the switch. State 0 hides every section, 1 shows progress, 2 shows the error and 3
   * shows no results. States 4 and 5 only change the items named in their branches and leave the
   * other sections as they were.
   */
  var state: Int = -1
    set(value) {
      ThreadChecker.assertMainThread()
      Utils.check(value != -1, "Invalid state")
      // Assigning the current value again does nothing, so calling showError twice does not repeat
      // the visibility changes.
      if (field == value) {
        return
      }

      when (value) {
        0 -> {
          myErrorSection.visibility = GONE
          myProgressSection.visibility = GONE
          myNoResultsSection.visibility = GONE
          mySuggestionsSection.visibility = GONE
          myHintSection.visibility = GONE
          mySeparator.visibility = GONE
          myButton.visibility = GONE
        }
        1 -> {
          myErrorSection.visibility = GONE
          myProgressSection.visibility = VISIBLE
          myNoResultsSection.visibility = GONE
          mySuggestionsSection.visibility = GONE
          myHintSection.visibility = GONE
          mySeparator.visibility = VISIBLE
          myButton.visibility = GONE
        }
        2 -> {
          myErrorSection.visibility = VISIBLE
          myProgressSection.visibility = GONE
          myNoResultsSection.visibility = GONE
          mySuggestionsSection.visibility = GONE
          myHintSection.visibility = GONE
          mySeparator.visibility = VISIBLE
          myButton.visibility = GONE
        }
        3 -> {
          myErrorSection.visibility = GONE
          myProgressSection.visibility = GONE
          myNoResultsSection.visibility = VISIBLE
          mySuggestionsSection.visibility = GONE
          myHintSection.visibility = GONE
          mySeparator.visibility = VISIBLE
          myButton.visibility = GONE
        }
        4 -> {
          // State 4 resets the list: it sets the hint, installs a fresh adapter with an empty list
          // and shows the button, which also makes the suggestions section and separator visible.
          setEditorHint(Localizer.get("Home"))
          showItems(ArrayList(), true)
          myButton.visibility = VISIBLE
        }
        5 -> {
          myButton.visibility = VISIBLE
        }
        else -> {
          // The exception is thrown before the field is stored, so the state keeps its previous
          // value.
          throw IllegalArgumentException("Unknown state " + value)
        }
      }

      field = value
    }

  private val myBackButton: ImageButton
    get() = findViewById(R.id.back_button)

  /**
   * The button lives inside the suggestions section, so it is hidden whenever that section is
   * GONE, whatever its own visibility.
   */
  private val myButton: Button
    get() = mySuggestionsSection.findViewById(R.id.button)

  private val myClearButton: View
    get() = findViewById(R.id.clear_button)

  private val myEditor: EditTextWithBackListener
    get() = findViewById(R.id.editor)

  private val myErrorMessage: TextView
    get() = findViewById(R.id.erro_message)

  private val myErrorSection: View
    get() = findViewById(R.id.error_section)

  private val myHintSection: View
    get() = findViewById(R.id.hint_section)

  private val myNoResultsMessage: TextView
    get() = myNoResultsSection.findViewById(R.id.message)

  private val myNoResultsSection: View
    get() = findViewById(R.id.no_results_section)

  private val myProgressSection: View
    get() = findViewById(R.id.progress_section)

  private val mySeparator: View
    get() = findViewById(R.id.separator)

  private val mySuggestionList: RecyclerView
    get() = findViewById(R.id.suggestion_list)

  private val mySuggestionsSection: View
    get() = findViewById(R.id.suggestions_section)

  private val myVoiceButton: View
    get() = findViewById(R.id.voice_button)

  private var initialized = false

  /**
   * This only tracks the keyboard by hand. It is set by clicks on the editor and by
   * showKeyboardTask, and cleared by the IME back listener and hideKeyboard; the system is never
   * queried.
   */
  private var keyboardVisible = false

  private var voiceEnabled = false

  private var personalizedAdsEnabled = false

  private var itemTouchHelper: ItemTouchHelper? = null

  /**
   * These signals are the only way user actions leave this view. reset() removes every listener
   * from all seven of them.
   */
  @JvmField
  var backClicks = Signal<Any>()

  @JvmField
  var textChanges = Signal<String>()

  @JvmField
  var searchSubmits = Signal<String>()

  @JvmField
  var voiceClicks = Signal<Any>()

  @JvmField
  var clearClicks = Signal<Any>()

  @JvmField
  var retryClicks = Signal<Event>()

  @JvmField
  var locationClicks = Signal<Any>()

  val itemController = LocationItemController()

  val items: List<LocationItem>
    get() = Collections.unmodifiableList(itemController.items)

  /**
   * Throws IllegalStateException when no item is marked as home. It differs from isFirstItemHome,
   * which checks only index 0 and returns false for an empty list.
   */
  val homeItem: LocationItem
    get() = checkNotNull(items.firstOrNull { it.isHome })

  private val textWatcher: TextWatcher = object : TextWatcher {
    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    // This also runs for text set in code, such as setText("") in clearText and clearSearch, so
    // those calls dispatch an empty string on textChanges too.
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      // The clear button shows only while text is present. Emptying the field swaps it back for
      // the voice button when voice is enabled.
      if (s.isNotEmpty()) {
        showClearButton()
      } else {
        showVoiceButton()
      }
      myHintSection.visibility = View.GONE
      textChanges.dispatch(s.toString())
    }
  }

  /**
   * Only the IME search action is consumed. The text is trimmed of characters up to the space, so
   * "  Paris\n" is submitted as "Paris", and null text becomes "". Other actions return false and
   * keep their default handling.
   */
  private val editorActionHandler: (TextView, Int, KeyEvent?) -> Boolean = { _, actionID, _ ->
    var result = false
    if (actionID == EditorInfo.IME_ACTION_SEARCH) {
      val query = myEditor.text?.toString()?.trim { it <= ' ' } ?: ""
      searchSubmits.dispatch(query)
      result = true
    }
    result
  }

  private val imeBackListener: EditTextWithBackListener.ImeBackListener = object : EditTextWithBackListener.ImeBackListener {
    override fun onImeBack(editText: EditTextWithBackListener, text: String): Boolean {
      keyboardVisible = false
      return false
    }
  }

  private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
    // Starting to drag the list hides the keyboard when it is marked visible, leaving the results
    // in view.
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      when (newState) {
        RecyclerView.SCROLL_STATE_DRAGGING -> {
          if (!isKeyboardVisible()) {
            return
          }
          hideKeyboard(true)
        }
      }
    }
  }

  /**
   * Posted with a delay from showKeyboard. keyboardVisible is set to true whatever showSoftInput
   * returns.
   */
  private val showKeyboardTask = Runnable {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.showSoftInput(myEditor, InputMethodManager.SHOW_IMPLICIT)
    keyboardVisible = true
  }


  private fun updateButtons() {
    myVoiceButton.visibility = if (this.voiceEnabled) View.VISIBLE else View.GONE
    myClearButton.visibility = View.GONE
  }

  private fun showVoiceButton() {
    myVoiceButton.visibility = if (this.voiceEnabled) View.VISIBLE else View.GONE
    myClearButton.visibility = View.GONE
  }

  /**
   * The buttons are reset before the text is cleared. The watcher then sees empty text and applies
   * the same voice and clear visibility again.
   */
  private fun clearText() {
    updateButtons()
    myEditor.setText("")
  }

  private fun showClearButton() {
    myVoiceButton.visibility = View.GONE
    myClearButton.visibility = View.VISIBLE
  }

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

  fun attachItemTouchHelper(helper: ItemTouchHelper) {
    helper.attachToRecyclerView(mySuggestionList)
    itemTouchHelper = helper
  }

  /**
   * Runs when the clear button is clicked. It hides every section, empties the field and then
   * notifies clearClicks listeners.
   */
  fun clear() {
    state = 0
    clearText()
    clearClicks.dispatch(null)
  }

  /**
   * Releases the adapter, every signal listener and the item controller. Once this runs, earlier
   * subscribers receive no more events.
   */
  fun reset() {
    val adapter = mySuggestionList.adapter
    if (adapter is LocationItemAdapter) {
      adapter.dispose()
    }

    locationClicks.removeAll()
    backClicks.removeAll()
    clearClicks.removeAll()
    textChanges.removeAll()
    searchSubmits.removeAll()
    voiceClicks.removeAll()
    retryClicks.removeAll()
    itemController.dispose()
  }

  /**
   * Does nothing except log unless force is true and the keyboard is marked visible, so
   * hideKeyboard(false) never hides anything.
   */
  fun hideKeyboard(force: Boolean) {
    Log.debugFormat("LocationSearchView", "hideKeyboard: force=%b", force)
    if (!force || keyboardVisible == false) return

    myEditor.clearFocus()

    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(myEditor.windowToken, 0)
    keyboardVisible = false
  }

  fun hideSuggestionsSection() {
    ThreadChecker.assertMainThread()
    mySuggestionsSection.visibility = View.GONE
  }

  /**
   * Only asks the editor for focus; the force flag is not read.
   */
  fun requestEditorFocus(force: Boolean) {
    ThreadChecker.assertMainThread()
    myEditor.requestFocus()
  }

  fun initialize() {
    initialized = true

    @SuppressLint("ServiceCast") val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // Consume all touches so they do not reach the views below
    setOnTouchListener { _, _ -> true }
    // The back arrow is mirrored in right-to-left layouts so that it points the right way.
    val editor = myEditor
    setDefaultHint()
    editor.setOnEditTextImeBackListener(imeBackListener)
    editor.setOnClickListener { keyboardVisible = true }
    editor.addTextChangedListener(textWatcher)
    editor.setOnEditorActionListener(editorActionHandler)
    editor.onFocusChangeListener = editor.onFocusChangeListener

    myBackButton.setOnClickListener { backClicks.dispatch(null) }
    if (context.resources.getBoolean(R.bool.is_rtl)) {
      myBackButton.rotationY = 180f
    }

    myVoiceButton.setOnClickListener { voiceClicks.dispatch(null) }

    myClearButton.setOnClickListener { clear() }

    myButton.text = Localizer.get("Use current location")
    myButton.setOnClickListener { locationClicks.dispatch() }
    (myButton as MaterialButton).iconPadding = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)

    val suggestions = mySuggestionList
    val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    suggestions.layoutManager = layoutManager
    suggestions.addOnScrollListener(scrollListener)

    val retryButton = findViewById<Button>(R.id.retry_button)
    retryButton.text = Localizer.get("Retry")
    retryButton.setOnClickListener { retryClicks.dispatch(null) }

    myErrorMessage.text = Localizer.get("Error")

    // Because state starts at -1, this assignment always runs the state-0 branch and hides every
    // section.
    state = 0
  }

  /**
   * First item is home location.
   */
  fun isFirstItemHome(): Boolean {
    val items = itemController.items
    return items.isNotEmpty() && items[0].isHome
  }

  fun isInitialized(): Boolean {
    return initialized
  }

  fun isKeyboardVisible(): Boolean {
    return keyboardVisible
  }

  /**
   * Only tells the adapter; itemController is not changed. Use swapItems when the data must move
   * too.
   */
  fun notifyItemMoved(from: Int, to: Int) {
    ThreadChecker.assertMainThread()
    val suggestions = mySuggestionList
    val adapter = suggestions.adapter
    adapter?.notifyItemMoved(from, to)
  }

  fun setEditorHint(hint: String?) {
    myEditor.hint = hint
  }

  fun setPersonalizedAdsEnabled(personalizedAdsEnabled: Boolean) {
    this.personalizedAdsEnabled = personalizedAdsEnabled
  }

  /**
   * Places the cursor at the end of the text, so "Paris" leaves it at offset 5. Empty text keeps
   * the default selection.
   */
  fun setText(text: String) {
    ThreadChecker.assertMainThread()
    myEditor.setText(text)
    val length = text.length
    if (length > 0) {
      myEditor.setSelection(myEditor.text?.length ?: 0)
    }
  }

  /**
   * Unlike showVoiceButton, this leaves the clear button as it is.
   */
  fun setVoiceEnabled(enabled: Boolean) {
    ThreadChecker.assertMainThread()
    voiceEnabled = enabled
    myVoiceButton.visibility = if (enabled) View.VISIBLE else View.GONE
  }

  /**
   * Swaps the data first and only then notifies, so the adapter reads the moved items when it
   * rebinds.
   */
  fun swapItems(from: Int, to: Int) {
    Log.debugFormat("LocationSearchView", "swapItems: %d -> %d", from, to)
    itemController.swapItems(from, to)
    val adapter = mySuggestionList.adapter
    adapter?.notifyItemMoved(from, to)
  }

  fun updateItem(index: Int, item: LocationItem) {
    Log.debugFormat("LocationSearchView", "updateItem: %d -> %s", index, item)
    ThreadChecker.assertMainThread()
    itemController.updateItem(index, item)
    val adapter = mySuggestionList.adapter
    adapter?.notifyItemChanged(index)
  }

  fun updateItemView(index: Int) {
    Log.debugFormat("LocationSearchView", "updateItemView: %d", index)
    ThreadChecker.assertMainThread()
    val adapter = mySuggestionList.adapter
    adapter?.notifyItemChanged(index)
  }

  fun setRecents(recents: List<LocationItem>) {
    setRecents(recents, false)
  }

  /**
   * Replaces the data in place. Without notify the adapter is not told, so the list keeps showing
   * the old rows until something else refreshes it.
   */
  fun setRecents(recents: List<LocationItem>, notify: Boolean) {
    ThreadChecker.assertMainThread()
    itemController.replaceItems(recents)
    if (notify) {
      val adapter = mySuggestionList.adapter
      adapter?.notifyDataSetChanged()
    }
  }

  /**
   * The data is removed before the adapter is notified, for the same reason as in swapItems.
   */
  fun removeItem(index: Int) {
    Log.debugFormat("LocationSearchView", "removeItem: %d", index)
    itemController.removeItem(index)
    val adapter = mySuggestionList.adapter
    adapter?.notifyItemRemoved(index)
  }

  /**
   * Setting the text to empty here also fires the text watcher, which dispatches an empty string.
   * The sections are hidden explicitly after state 0, and that also covers the case where the
   * state was already 0 and the setter returned early.
   */
  fun clearSearch() {
    ThreadChecker.assertMainThread()
    hideKeyboard(true)
    myEditor.setText("")
    state = 0
    mySuggestionsSection.visibility = View.GONE
    mySeparator.visibility = View.GONE
    updateButtons()
  }

  fun setDefaultHint() {
    myEditor.hint = Localizer.get("Location Search")
  }

  /**
   * The message is set before the state changes, so the error section appears already showing the
   * new text.
   */
  fun showError(message: String?) {
    ThreadChecker.assertMainThread()
    myErrorMessage.text = message
    state = 2
  }

  fun showHint(hint: String?) {
    myHintSection.visibility = VISIBLE
    val messageView = myHintSection.findViewById<TextView>(R.id.hint)
    messageView.text = hint
  }

  /**
   * A new adapter is built only when none exists or clear is true. In that case the old adapter is
   * disposed and the items replace the controller's data. Otherwise the current adapter and data
   * stay as they are, and only the suggestions section and separator are shown.
   */
  fun showItems(items: List<LocationItem>, clear: Boolean) {
    Log.debugFormat("LocationSearchView", "showItems: count=%d, clear=%b", items.size, clear)
    ThreadChecker.assertMainThread()
    var adapter = mySuggestionList.adapter as LocationItemAdapter?
    if (adapter == null || clear) {
      adapter?.dispose()
      itemController.replaceItems(items)
      adapter = LocationItemAdapter(itemController, NativeBannerViewController(personalizedAdsEnabled))
      mySuggestionList.setAdapter(adapter)
      // Starting a drag hands the row to the attached ItemTouchHelper. The row's layout is
      // requested again 100 ms later through the view's handler.
      adapter.onDragStart = { holder ->
        itemTouchHelper?.startDrag(holder)
        handler.postDelayed(Runnable {
          holder.itemView.requestLayout()
        }, 100)
      }
    }
    mySuggestionsSection.visibility = View.VISIBLE
    mySeparator.visibility = View.VISIBLE
  }

  /**
   * Showing the keyboard is deferred by 100 ms through the editor, so keyboardVisible becomes true
   * only when the posted task runs.
   */
  fun showKeyboard() {
    ThreadChecker.assertMainThread()
    Log.debug("LocationSearchView", "showKeyboard:")
    myEditor.postDelayed(showKeyboardTask, 100)
  }

  /**
   * The no-results message is set to the query text itself before state 3 makes that section
   * visible.
   */
  fun showNoResults(query: String?) {
    ThreadChecker.assertMainThread()
    myNoResultsMessage.text = query
    state = 3
  }
}
