package yo.lib.gl.stage.landscape

import app.lib.audio.AudioManager
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.LoadTask
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * A part of a landscape, a node of its part tree. A part is initialised once with its landscape
 * (or when it is added to an initialised part), attached while its parent is, and then shows its
 * display object in the parent's content container. It plays while its parent plays, follows the
 * stage model's changes while attached, and gives the tasks its content needs before it shows
 * (requestCompositePreloadTask). Its parallax distance tells how far away it stands, for the
 * view's parallax.
 */
open class LandscapePart @JvmOverloads constructor(
    @JvmField var name: String? = null,
    /** The name of the display object the part shows, the part's name unless given. */
    @JvmField val dobName: String? = name
) {
    @JvmField
    var dob: DisplayObject? = null

    @JvmField
    var parent: LandscapePart? = null

    @JvmField
    var children = ArrayList<LandscapePart>()

    @JvmField
    var isStarted = false

    @JvmField
    var isAttached = false

    @JvmField
    var isDisposed = false

    /** In metres, NaN when not set. */
    @JvmField
    var distance = Float.NaN

    private var myParallaxDistance = Float.NaN
    private var myIsPlay = false

    private var isInitialised = false

    /** The landscape, once the part is initialised (or was given it). */
    protected lateinit var myLandscape: Landscape

    fun setLandscape(landscape: Landscape?) {
        // A null landscape leaves it unset, so the part keeps taking it from its parents.
        landscape?.let { myLandscape = it }
    }

    /** The landscape it is a part of, through its parents; null before it has one. */
    val landscape: Landscape?
        get() = if (::myLandscape.isInitialized) myLandscape else parent?.landscape

    /** The view the part is in, or the part itself for a view; the part must be in one. */
    val view: LandscapeView
        get() = findView()!!

    /** The view the part is in, or the part itself for a view; null before it is in one. */
    protected open fun findView(): LandscapeView? = parent?.findView()

    val yostage: YoStage
        get() = landscape!!.yostage

    /** The landscape's stage model, from the part's initialisation on. */
    lateinit var stageModel: YoStageModel
        protected set

    val soundManager: AudioManager?
        get() = stageModel.soundManager

    /** Where the children show their display objects. */
    open val contentContainer: Container
        get() = dob as Container

    /** Vector units to pixels. */
    open val vectorScale: Float
        get() = findView()?.vectorScale ?: 1f

    fun setDistance(value: Float) {
        distance = value
    }

    fun getParallaxDistance(): Float = myParallaxDistance

    fun setParallaxDistance(value: Float) {
        myParallaxDistance = value
    }

    val isPlay: Boolean
        get() = myIsPlay

    /** Colours the display object as the stage model's light and air show things at that distance. */
    @JvmOverloads
    fun setDistanceColorTransform(dob: DisplayObject, distance: Float, material: String? = null) {
        stageModel.findColorTransform(dob.requestColorTransform(), distance, material)
        dob.applyColorTransform()
    }

    fun add(part: LandscapePart) {
        // Moving a part takes it off its old parent first, which detaches it there.
        part.parent?.remove(part)
        children.add(part)
        part.parent = this
        // A part added to a live tree is brought to the same state: initialised first, then
        // attached.
        if (isInitialised) part.init()
        if (isAttached) part.attach()
    }

    fun remove(part: LandscapePart) {
        // A part of another parent is left alone.
        if (part.parent !== this) return
        if (part.isAttached) part.detach()
        children.remove(part)
        part.parent = null
    }

    fun init() {
        if (isInitialised) return
        // Marked before doInit, so a part added during doInit is initialised at once by add() and
        // skipped by the loop below.
        isInitialised = true
        // The landscape is copied from the parent here, so the part keeps it after it leaves the
        // parent.
        if (!::myLandscape.isInitialized) parent?.landscape?.let { myLandscape = it }
        // Without a landscape stageModel stays unset, and members that read it throw.
        landscape?.yostage?.let { stageModel = it.model }
        doInit()
        // Walks a copy so parts may be added or removed while the children initialise.
        for (child in ArrayList(children)) child.init()
    }

    /**
     * Shows the display object in the parent's content: on the first attach, the parent's content
     * child of the part's dob name when there is one (such as a clip of a sprite tree), else one
     * that doCreateDob makes.
     */
    open fun attach() {
        if (isAttached) return
        isAttached = true
        isStarted = true
        val dob = dob ?: (dobName?.let { parent?.contentContainer?.getChildByName(it) } ?: doCreateDob().also {
            it.name = dobName
        }).also { dob = it }
        // A dob taken from the parent's content is already there; a new one or one taken off by
        // detach is added.
        if (dob.parent == null) parent?.contentContainer?.addChild(dob)
        doStart()
        doAttachDob()
        doAttach()
        attachChildren()
        // setPlay only reaches attached children, so a part attached under a playing parent starts
        // playing here.
        if (parent?.isPlay == true) setPlay(true)
    }

    /** Marked detached first: a part disposed while it detaches (its script cancelled) is detached once. */
    open fun detach() {
        if (!isAttached) return
        isAttached = false
        // Play stops before the children detach, so doPlay(false) still reaches them.
        setPlay(false)
        detachChildren()
        doDetach()
        doDetachDob()
        isStarted = false
    }

    fun attachChildren() {
        for (child in ArrayList(children)) child.attach()
    }

    fun detachChildren() {
        for (child in ArrayList(children)) child.detach()
    }

    /** Disposes the children too, and leaves the parent. */
    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        detach()
        // Each child's dispose takes it out of this list, so the loop always takes the first one
        // and ends when the list is empty.
        while (children.isNotEmpty()) children[0].dispose()
        doDispose()
        dob?.dispose()
        // The part leaves its parent's list directly; detach already ran, so remove() would have
        // nothing left to do.
        parent?.children?.remove(this)
        parent = null
    }

    fun layout() {
        if (!isAttached) return
        doLayout()
        for (child in ArrayList(children)) child.layout()
    }

    fun setPlay(value: Boolean) {
        // A repeated value does nothing, so doPlay only sees changes.
        if (myIsPlay == value) return
        myIsPlay = value
        doPlay(value)
        // Detached children are skipped; attach() starts them playing when their parent plays.
        for (child in ArrayList(children)) if (child.isAttached) child.setPlay(value)
    }

    fun stageModelChange(delta: YoStageModelDelta) {
        // A detached part and its children ignore model changes.
        if (!isAttached) return
        doStageModelChange(delta)
        for (child in ArrayList(children)) child.stageModelChange(delta)
    }

    /** The part's own preload task and its children's together; null when there is nothing to load. */
    fun requestCompositePreloadTask(): LoadTask? {
        val tasks = ArrayList<LoadTask>()
        doCreatePreloadTask()?.let { tasks.add(it) }
        // Children give their tasks whether or not they are attached.
        for (child in children) child.requestCompositePreloadTask()?.let { tasks.add(it) }
        // No tasks gives null and one task comes back as it is; only two or more are wrapped.
        if (tasks.size <= 1) return tasks.firstOrNull()
        val task = CompositeTask()
        task.name = "LandscapePart preload, name=$name"
        for (t in tasks) task.add(t)
        return task
    }

    /** The landscape was opened by the user. */
    fun opened() {
        doOpened()
        for (child in ArrayList(children)) child.opened()
    }

    fun specialEvent(name: String?) {
        // True stops the event here; false passes it to each child.
        if (doSpecialEvent(name)) return
        for (child in ArrayList(children)) child.specialEvent(name)
    }

    protected open fun doCreateDob(): DisplayObject = Container()

    protected open fun doInit() {
    }

    /** The part starts, on attach, before its display object is attached. */
    protected open fun doStart() {
    }

    /** The display object is in the parent's content: what shows with it is set up here. */
    protected open fun doAttachDob() {
    }

    /** Takes the display object out of the parent's content. */
    protected open fun doDetachDob() {
        // The dob is only taken off, not dropped, so the next attach puts the same one back.
        dob?.parent?.removeChild(dob)
    }

    protected open fun doAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doDispose() {
    }

    protected open fun doLayout() {
    }

    protected open fun doPlay(play: Boolean) {
    }

    protected open fun doStageModelChange(delta: YoStageModelDelta) {
    }

    protected open fun doCreatePreloadTask(): LoadTask? = null

    protected open fun doOpened() {
    }

    /** True when the part handled the event, so its children do not get it. */
    protected open fun doSpecialEvent(name: String?): Boolean = false

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"
}
