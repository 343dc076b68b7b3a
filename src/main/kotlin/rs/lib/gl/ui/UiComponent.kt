package rs.lib.gl.ui

import app.render.KeyEventWrapper
import app.render.TouchEvent
import rs.lib.mp.display.Container
import rs.lib.mp.display.Point
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.Threads
import rs.lib.mp.thread.ThreadController

/**
 * A control of the GL UI. Its size is explicit where set (NaN means not set) and measured
 * otherwise. Changes invalidate it, and doLayout runs before the next transform update that draws
 * it, or on validate(). It follows the touches that reach it, so isHit() tells whether the last one
 * was over it. doInit runs once, when it first comes onto a stage as a child, before doStageAdded
 * (a component put on a stage without a parent, as a landscape is, runs it itself).
 */
open class UiComponent : Container() {
    @JvmField
    protected var myIsAllInvalid = true

    @JvmField
    protected var myIsSizeInvalid = true

    @JvmField
    protected var myIsFocused = false

    private var myIsInvalid = true
    private var isInitialized = false
    private var myIsHit = false
    private val tempPoint = Point()

    var explicitWidth = Float.NaN
        private set
    var explicitHeight = Float.NaN
        private set
    var actualWidth = 0f
        private set
    var actualHeight = 0f
        private set

    /** Right-to-left locales mirror the layout of a component that supports it. */
    @JvmField
    var supportsRtl = false

    /** Key focus may go to it. */
    var isFocusable = false

    /** The controller of the thread that made it, the one its stage runs on. */
    val threadController: ThreadController = Threads.getCurrentController() ?: Threads.getMainController()

    /**
     * The setter keeps the explicit height as it is, so setting the width alone never clears it.
     */
    var width: Float
        get() = actualWidth
        set(value) = setSize(value, explicitHeight)

    var height: Float
        get() = actualHeight
        set(value) = setSize(explicitWidth, value)

    open var isFocused: Boolean
        get() = myIsFocused
        set(value) {
            // Setting the same value returns early, so no layout is caused.
            if (myIsFocused == value) return
            myIsFocused = value
            invalidateAll()
        }

    protected val myWorldTransform: FloatArray
        get() = worldTransform

    /**
     * The touch point is converted in place in tempPoint, so handling a touch allocates nothing.
     */
    private val hitListener = EventListener<Event> { e ->
        val te = e as TouchEvent
        tempPoint.x = te.x
        tempPoint.y = te.y
        globalToLocal(tempPoint, tempPoint)
        myIsHit = hitTest(tempPoint.x, tempPoint.y)
    }

    init {
        onMotion.add(hitListener)
    }

    /**
     * NaN on an axis clears its explicit size; the current actual size goes back in as the
     * measured one, so that axis keeps its last size until a measure changes it.
     */
    fun setSize(width: Float, height: Float) {
        explicitWidth = width
        explicitHeight = height
        setSizeInternal(actualWidth, actualHeight, true)
    }

    /** Sets the measured size of the axes with no explicit size; returns whether the size changed. */
    open fun setSizeInternal(width: Float, height: Float, invalidate: Boolean): Boolean {
        // On each axis an explicit size wins over the measured one.
        val w = if (explicitWidth.isNaN()) width else explicitWidth
        val h = if (explicitHeight.isNaN()) height else explicitHeight
        // An unchanged size returns false and leaves the component valid, so repeated measures
        // cost no layout.
        if (actualWidth == w && actualHeight == h) return false
        actualWidth = w
        actualHeight = h
        myIsSizeInvalid = true
        // myIsSizeInvalid is set either way; with invalidate false only the layout pass is left to
        // the caller.
        if (invalidate) invalidate()
        return true
    }

    fun invalidate() {
        myIsInvalid = true
    }

    fun invalidateAll() {
        myIsAllInvalid = true
        invalidate()
    }

    fun validate() {
        // Only invalidate() makes layout run; invalidateAll() and size changes just set flags that
        // doLayout can read.
        if (!myIsInvalid) return
        doLayout()
        // The flags clear after doLayout so it can read what changed; an invalidate() made inside
        // doLayout is cleared with them.
        myIsInvalid = false
        myIsAllInvalid = false
        myIsSizeInvalid = false
    }

    /** Whether the last touch that reached this component was over it. */
    fun isHit(): Boolean = myIsHit

    /** Without a hit rectangle the component's own rectangle is hit. */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) return super.hitTest(x, y)
        // Right and bottom edges are exclusive, so a 0 by 0 component is never hit.
        return x >= 0 && y >= 0 && x < actualWidth && y < actualHeight
    }

    /** The touch gesture on this component became a drag of an ancestor. */
    open fun dragged() {
    }

    protected open fun doInit() {
    }

    override fun doStageAdded() {
        // isInitialized is never reset, so leaving a stage and coming back does not run doInit
        // again.
        if (isInitialized || parent == null) return
        isInitialized = true
        doInit()
    }

    protected open fun doLayout() {
    }

    protected open fun doKeyAction(keyEvent: KeyEventWrapper) {
    }

    protected open fun doDispose() {
    }

    override fun dispose() {
        doDispose()
        super.dispose()
    }

    override fun updateTransform() {
        // Layout runs first so the world transform is built from the new size and child positions.
        validate()
        updateWorldTransform()
    }

    protected open fun updateWorldTransform() {
        super.updateTransform()
    }
}
