/*
 * A pressable UI control that stacks an optional background skin, an optional icon inside a holder
 * container and an optional text label, lays them out by alignment and padding, and turns touch or
 * key input into clicked dispatches. Touch events go through motionListener to setState, which
 * marks the skin dirty and invalidates, so the next doLayout swaps the skin in updateSkin and then
 * positions every child. Icon and label colors come from explicit values or from the stage palette
 * by key. The palette listener is added when the first key is set and removed when the last is
 * cleared, and it is also attached and detached with the stage. An optional HudConflict tells an
 * AlphaSkin default skin whether the button reaches past a top boundary.
 */
package rs.lib.gl.ui

import android.view.MotionEvent
import rs.lib.mp.event.Signal
import app.render.KeyEventWrapper
import app.render.TextureSprite
import app.render.TouchEvent
import app.core.render.font.TextLabel
import rs.lib.gl.util.layout.LayoutUtil
import app.core.Log
import rs.lib.mp.display.Container as DisplayContainer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Stage
import rs.lib.mp.display.font.FontStyle
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localizer
import rs.lib.mp.style.color.ColorPalette
import rs.lib.util.BitUtil

/**
 * Subclasses can override onActivate, which runs just before clicked on a completed touch tap.
 */
open class Button2  : UiComponent() {
    private var paddingBottom:Float = 0.toFloat()
    private var enabled:Boolean = true
    private var alphaKey:String? = null
    private var colorKey:String? = null
    /**
     * Counts how many of colorKey and alphaKey are non-null, from 0 to 2; it changes only when a
     * key moves between null and non-null.
     */
    private var listenerCount:Int = 0
    private var hudConflict:HudConflict? = null
    /**
     * When disabled, down and up are ignored, but the event is still claimed through hovered; move
     * only refreshes the pressed look.
     */
    private val motionListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val te = e as TouchEvent
            if(enabled) {
                if (te.isDownAction) {
                    te.handled = true
                    onTouchBegan(te)
                } else if (te.isMoveAction) {
                    onTouchMove()
                } else if (te.isUpAction) {
                    te.handled = true
                    onTouchEnd(te)
                }
            }
            // Runs after every branch, so the consumed value set by onTouchBegan or onTouchEnd is
            // overwritten by hovered.
            te.consumed = hovered
        }
    }

    /**
     * Palette change listener, registered while a color or alpha key is set.
     */
    private val paletteListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateColor()
        }
    }
    private val hudListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            reflectHudConflict()
        }
    }

    /**
     * Clicked dispatched event.
     */
    @JvmField
    val clicked: Signal<Event> = Signal()
    @JvmField
    val stateChanged: Signal<Event> = Signal()
    private var label:TextLabel? = null
    private var labelText:String? = null
    private var state:Int = STATE_UP
    @JvmField
    var hovered:Boolean = false
    private var skinDirty:Boolean = false
    private var iconDirty:Boolean = false
    private var align:Int= ALIGN_CENTER
    /**
     * -1 means no explicit color, so applySkinColors falls back to the palette color for colorKey.
     */
    private var skinColor:Int = -1
    /**
     * NaN means no explicit alpha; the palette alpha for alphaKey is used instead.
     */
    private var skinAlpha:Float = Float.NaN
    private var currentSkin:DisplayObject? = null
    /**
     * A new value marks skinDirty, so the next doLayout swaps the displayed child through
     * updateSkin.
     */
    var defaultSkin: DisplayObject? = null
        set(value) {
            if (field == value) return
            field = value
            skinDirty = true
            invalidate()
        }
    private var pressedSkin:DisplayObject? = null
    private var focusedSkin:DisplayObject? = null
    private var rotatesOnPress = false
    @JvmField
    var fontStyle: FontStyle? = null
    /**
     * Marks the icon dirty even when the value is unchanged, so applyIcon re-attaches it on the
     * next layout.
     */
    var iconSkin: TextureSprite? = null
        set(value) {
            field = value
            iconDirty = true
            invalidate()
        }
    private var icon:TextureSprite? = null
    private var iconHolder:DisplayContainer? = null
    private var iconGap:Float = 0.toFloat()
    private var paddingLeft:Float = 0.toFloat()
    private var paddingTop:Float = 0.toFloat()
    private var paddingRight:Float = 0.toFloat()

    init {
        setInteractive(true)
    }

    /**
     * Explicit skinColor and skinAlpha win over palette values, and focus overrides both with
     * white at full alpha. For example, with skinColor -1 and a palette color of 0x336699 for
     * colorKey, iconHolder gets 0x336699, or 0xffffff while focused. Color goes to the holder and
     * alpha to the icon itself.
     */
    private fun applySkinColors() {

        if (this.icon == null) return

        val stage = this.stage ?: return

        val palette = stage.palette

        var color = this.skinColor
        var alpha = this.skinAlpha

        if (this.colorKey != null) {
            val paletteSource = palette.colorOf(this.colorKey)

            if (color == -1 && paletteSource != -1) {
                color = paletteSource
            }
        }

        if (this.alphaKey != null) {
            val paletteSource = palette.alphaOf(this.alphaKey)

            if (alpha.isNaN() && !paletteSource.isNaN()) {
                alpha = paletteSource
            }
        }

        if (myIsFocused) {
            color = 0xffffff
            alpha = 1f
        }

        if (color != -1) {
            checkNotNull(this.iconHolder).setColorLight(color)
        }

        if (!alpha.isNaN()) {
            checkNotNull(this.icon).setAlpha(alpha)
        }
    }

    /**
     * Unlike applySkinColors, this ignores skinColor and skinAlpha and reads only the palette. A
     * -1 color or NaN alpha leaves the label unchanged.
     */
    private fun applyLabelColors() {
        if(label == null) return
        val stage:Stage?=this.stage
        if(stage!=null){
            val palette:ColorPalette = stage.palette
            var colorSource:Int = palette.colorOf(colorKey)
            var alphaSource:Float = palette.alphaOf(alphaKey)
            if(myIsFocused) {
                colorSource = 0xffffff
                alphaSource = 1f
            }
            val label = checkNotNull(this.label)
            if(colorSource!=-1) {
                label.setColor(colorSource)
            }
            if(!java.lang.Float.isNaN(alphaSource)) {
                label.setAlpha(alphaSource)
            }
        }
    }

    /**
     * The caller passes the new key, and null means one key was cleared. Example: set colorKey (1,
     * listener added), set alphaKey (2), clear colorKey (1, key null so nothing added), clear
     * alphaKey (0, removed). Off stage the count still changes, and doStageAdded attaches the
     * listener later.
     */
    private fun updateListeners(key:String?) {
        listenerCount += if(key == null) -1 else 1
        val stage:Stage?=this.stage
        if(stage!=null) {
            val palette: ColorPalette = stage.palette
            if(listenerCount == 1 && key!=null) {
                palette.dispatcher.add(paletteListener)
            }else if(listenerCount == 0) {
                palette.dispatcher.remove(paletteListener)
            }
        }
    }

    /**
     * Returning to the up state means the later touch-up finds no down bit and does not click.
     */
    private fun cancelPress() {
        if(BitUtil.hasBits(state, STATE_DOWN)) {
            setState(STATE_UP)
        }
    }

    /**
     * Key activation dispatches clicked directly; onActivate is not called on this path.
     */
    override fun doKeyAction(keyEvent:KeyEventWrapper) {
        super.doKeyAction(keyEvent)
        keyEvent.handled = true
        clicked.dispatch(null)
    }

    /**
     * The skin and icon are refreshed before sizing, so updateExplicitSize measures the current
     * icon, and the skin is fitted after the size is set.
     */
    public override fun doLayout() {
        if(this.myIsAllInvalid || this.skinDirty) {
            this.updateSkin()
        }

        if(this.iconDirty) {
            this.applyIcon()
        }

        this.updateExplicitSize()

        val skin = this.currentSkin

        if (skin != null) {
            LayoutUtil.fit(skin, this.actualWidth, this.actualHeight)

            if (skin is AlphaSkin) {
                skin.apply()
            }

            // Rotating by pi about the center, with x and y moved to that center, keeps the
            // flipped skin in the same box; for width 101 both are 50.
            if(rotatesOnPress && BitUtil.hasBits(state, STATE_DOWN)) {
                skin.x = Math.floor(width/2.0).toFloat()
                skin.y = Math.floor(height/2.0).toFloat()
                skin.pivotX = Math.floor(width/2.0).toFloat()
                skin.pivotY = Math.floor(height/2.0).toFloat()
                skin.rotation = Math.PI.toFloat()
            }else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }

        var labelX = 0f
        val label = this.label
        val rtl = supportsRtl && Localizer.isRtl
        val icon = this.icon

        // Here labelX holds the icon's x. The align values are bit flags, and ALIGN_RIGHT is
        // tested separately, so it wins when several bits are set. Right alignment puts the icon
        // after the label and needs a label, or checkNotNull throws; for paddingLeft 8, label
        // width 40 and gap 4, the icon sits at 52.
        if (icon != null) {
            if (BitUtil.hasBits(this.align, ALIGN_LEFT)) {
                labelX = if(rtl) width - icon.width - paddingRight else paddingLeft
            } else if (BitUtil.hasBits(this.align, ALIGN_CENTER)) {
                labelX = this.width / 2f - icon.width / 2f
            }

            if (BitUtil.hasBits(this.align, ALIGN_RIGHT)) {
                labelX = paddingLeft + checkNotNull(label).width + iconGap
            }

            icon.x = Math.floor(labelX.toDouble()).toFloat()
            // The icon is centered vertically on the full height, ignoring top and bottom padding.
            icon.y = Math.floor((this.height / 2f - icon.height / 2f).toDouble()).toFloat()
        }

        if (label != null) {

            // With an icon on the left, the label follows it by iconGap, or under RTL sits iconGap
            // before it; with right alignment the label starts at paddingLeft, ahead of the icon.
            if (icon != null) {
                if (BitUtil.hasBits(this.align, ALIGN_LEFT)) {
                    labelX = icon.x + icon.width + iconGap
                    if(rtl) labelX = icon.x - iconGap - label.width
                } else if (BitUtil.hasBits(this.align, ALIGN_RIGHT)) {
                    labelX = paddingLeft
                }
            } else {
                // Without an icon: left uses paddingLeft, center and right ignore padding; for
                // width 100 and label 30, center gives 35 and right gives 70.
                labelX = paddingLeft

                if (BitUtil.hasBits(this.align, ALIGN_CENTER)) {
                    labelX = this.width / 2f - label.width / 2f
                }

                if (BitUtil.hasBits(this.align, ALIGN_RIGHT)) {
                    labelX = width - label.width
                }
            }

            // Centers within the space between the paddings: height 40, label 20, top 4, bottom 8
            // gives 4 + (40 - 20 - 12) / 2 = 8.
            val labelY = paddingTop+(this.actualHeight - label.height - paddingTop - paddingBottom) / 2f

            // Flooring keeps the label on whole-pixel positions.
            label.x = Math.floor(labelX.toDouble()).toFloat()
            label.y = Math.floor(labelY.toDouble()).toFloat()
        }
    }

    /**
     * The palette is reachable only through the stage, so the listener is re-attached here when
     * any key is set, and colors are refreshed on entry.
     */
    public override fun doStageAdded() {

        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val palette = stage.palette
        if(listenerCount != 0) {
            palette.dispatcher.add(paletteListener)
        }
        super.doStageAdded()
        onMotion.add(motionListener)
        updateColor()
    }

    /**
     * Mirrors doStageAdded, detaching the listeners before the stage is released by super.
     */
    public override fun doStageRemoved() {
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val palette = stage.palette
        if(listenerCount != 0) {
            palette.dispatcher.remove(paletteListener)
        }
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        cancelPress()
    }

    /**
     * Sizes only the axes with no explicit value: width is icon + gap + label + horizontal
     * padding, and height is the larger of icon and label plus vertical padding. An icon of 24x24,
     * a gap of 4, a label of 50x16 and padding of 8 on every side give 94 by 40. Returns the
     * result of setSizeInternal.
     */
    private fun updateExplicitSize():Boolean {
        if(java.lang.Float.isNaN(explicitWidth) || java.lang.Float.isNaN(explicitHeight)) {
            var newWidth = 0f
            var newHeight = 0f

            if(icon != null && java.lang.Float.isNaN(explicitWidth)) {
                newWidth += icon!!.width + iconGap
                newHeight += icon!!.height
            }

            if(label != null) {
                if(java.lang.Float.isNaN(explicitWidth)) {
                    newWidth += label!!.width
                }

                if(java.lang.Float.isNaN(explicitHeight)) {
                    newHeight = newHeight.coerceAtLeast(label!!.height)
                }
            }

            newWidth += paddingLeft+paddingRight
            newHeight += paddingTop+paddingBottom

            return setSizeInternal(newWidth, newHeight, false)
        }

        return false
    }

    private fun onTouchBegan(e:TouchEvent) {
        setState(STATE_DOWN)
        e.consumed = true
    }

    /**
     * Without a prior down the event is only consumed. Otherwise the state returns to up before
     * the cancel check, so the pressed look resets even on cancel. A click fires only if the
     * pointer still hits the button, and onActivate runs before clicked.
     */
    private fun onTouchEnd(e:TouchEvent) {
        if(!BitUtil.hasBits(state, STATE_DOWN)) {
            e.consumed = true
        }else {
            setState(STATE_UP)
            val ev:MotionEvent = e.event
            // 3 is MotionEvent.ACTION_CANCEL
            if (ev.action == 3) {
                return
            }
            if (isHit()) {
                onActivate()
                clicked.dispatch(null)
            }
        }
    }

    protected open fun onActivate() {}

    private fun onTouchMove() {
        reflectPress()
    }

    /**
     * Affects only an AlphaSkin default skin with nonzero skinAlpha. The skin is conflicting when
     * top is not -1 and element 5 of myWorldTransform plus height exceeds it; for example 500 + 60
     * > 540.
     */
    private fun reflectHudConflict() {
        val localHudConflict = this.hudConflict
        if(localHudConflict != null) {
            if(defaultSkin !is AlphaSkin) return
            val skin = defaultSkin as AlphaSkin
            if(skin.skinAlpha == 0f) return
            skin.isConflicting = localHudConflict.top != -1 && myWorldTransform[5]+height>localHudConflict.top
        }
    }

    /**
     * Dragging off the button shows it unpressed without leaving the down state, and dragging back
     * shows it pressed again.
     */
    private fun reflectPress() {
        val skin = currentSkin
        if(skin is IPressable) {
            (skin as IPressable).setPressed(state == STATE_DOWN && isHit())
        }
    }

    fun getState():Int {
        return state
    }

    /**
     * Does nothing for an unchanged state. The pressed look updates before stateChanged is
     * dispatched.
     */
    private fun setState(state:Int) {
        if(this.state != state) {
            this.state = state
            skinDirty = true
            reflectPress()
            stateChanged.dispatch(null)
            invalidate()
        }
    }

    fun getLabel():TextLabel? {
        return label
    }

    private fun updateColor() {
        applySkinColors()
        applyLabelColors()
    }

    /**
     * The pressed skin is used only while down and when rotatesOnPress is false, and a focused
     * skin overrides both. Index 0 keeps the skin behind the icon and label.
     */
    private fun updateSkin() {
        skinDirty = false
        var skin:DisplayObject? = pressedSkin
        if(skin==null || state!=STATE_DOWN || rotatesOnPress){
         skin = defaultSkin
        }
        if(myIsFocused && focusedSkin!=null) {
            skin=focusedSkin
        }
        if(currentSkin!==skin) {
            if(currentSkin!=null) {
                removeChild(currentSkin!!)
            }
            currentSkin = skin
            if(currentSkin!=null) {
                addChildAt(currentSkin!!, 0)
            }
        }
    }

    /**
     * The holder is created once and kept, and colors are applied to the new icon right away.
     */
    private fun applyIcon() {
        iconDirty = false
        val nIcon = iconSkin
        if(icon!=null) {
            checkNotNull(iconHolder).removeChild(icon!!)

        }
        icon = nIcon
        if(icon!=null) {
            if(iconHolder==null) {
                iconHolder = DisplayContainer()
                addChild(iconHolder!!)
            }
            iconHolder!!.addChild(icon!!)
            applySkinColors()
        }
    }

    /**
     * Creates the label lazily with the current fontStyle and colors it from the palette.
     */
    fun ensureLabel():TextLabel {
        var label = this.label
        if(label == null) {
            label = TextLabel(fontStyle)
            addChild(label)
            this.label = label
            applyLabelColors()
            invalidate()
        }
        return label
    }
    /**
     * Both color paths force white at full alpha while focused, so focus changes re-run them.
     */
    override var isFocused:Boolean
    set(value) {
        super.isFocused = value
        updateColor()
    }
    get() = super.isFocused

    /**
     * Swapping one non-null key for another leaves listenerCount unchanged.
     */
    fun setAlphaKey(key:String?) {
        if(alphaKey != key) {
            val wasSet = alphaKey != null
            alphaKey = key
            if(wasSet != (key != null)) updateListeners(key)
        }
    }

    fun setColorKey(key:String?) {
        if(colorKey != key) {
            val wasSet = colorKey != null
            colorKey = key
            if(wasSet != (key != null)) updateListeners(key)
        }
    }

    fun setIconGap(value:Float) {
        if(iconGap != value) {
            iconGap = value
            invalidate()
        }
    }

    fun setAlign(align:Int) {
        if(this.align != align) {
            this.align = align
            invalidate()
        }
    }

    /**
     * Passing -1 returns the icon color to the palette value.
     */
    fun setSkinColor(value:Int) {
        if(skinColor != value) {
            skinColor = value
            applySkinColors()
        }
    }

    /**
     * Re-applies the last text given to setLabelText to the new label.
     */
    fun setLabel(name:TextLabel?) {
        if(label != null) {
            removeChild(label!!)
        }
        label = name
        if(labelText != null && name != null) {
            name.setText(labelText)
        }
        if(name != null) {
            addChild(name)
        }
        invalidateAll()
    }

    fun setPaddingBottom(value:Float) {
        if(paddingBottom != value) {
            paddingBottom = value
            invalidate()
        }
    }

    /**
     * Under RTL, start maps to right; otherwise it maps to left.
     */
    fun setPaddingStart(value:Float) {
        if(supportsRtl && Localizer.isRtl){
            setPaddingRight(value)
        }else {
            setPaddingLeft(value)
        }
    }

    fun setPaddingLeft(value:Float) {
        if(paddingLeft != value) {
            paddingLeft = value
            invalidate()
        }
    }

    fun setPaddingRight(value:Float) {
        if(paddingRight != value) {
            paddingRight = value
            invalidate()
        }
    }

    /**
     * Mirror of setPaddingStart: under RTL, end maps to left.
     */
    fun setPaddingEnd(value:Float) {
        if(supportsRtl && Localizer.isRtl){
            setPaddingLeft(value)
        }else {
            setPaddingRight(value)
        }
    }

    fun setPaddingTop(value:Float) {
        if(paddingTop != value) {
            paddingTop = value
            invalidate()
        }
    }

    /**
     * The comparison is by identity, so an equal but distinct string still updates. With no label
     * and no fontStyle, the text is only stored, and setLabel applies it later.
     */
    fun setLabelText(value:String?) {
        if(labelText === value) {
            return
        }else {
            labelText = value
        }
        if(label == null && fontStyle == null) {
            Log.info("label and fontStyle are null")
        }else {
            ensureLabel().setText(labelText)
            invalidate()
        }
    }

    /**
     * interactive follows enabled, and motionListener also checks enabled before handling down and
     * up.
     */
    fun setEnabled(value:Boolean) {
        if(enabled != value) {
            enabled = value
            interactive = value
            invalidate()
        }
    }

    fun setFocusedSkin(value: DisplayObject?) {
        focusedSkin = value
        skinDirty = true
        invalidate()
    }

    /**
     * Detaches from the previous dispatcher first; passing null just detaches.
     */
    fun setHudReadConflict(hud:HudConflict?) {
        val localHudConflict = this.hudConflict
        if(localHudConflict === hud) return
        if(localHudConflict!=null) localHudConflict.dispatcher?.remove(hudListener)
        this.hudConflict = hud
        if(hud==null) return
        hud.dispatcher.add(hudListener)
        reflectHudConflict()
    }

    /**
     * The conflict depends on world position, so it is recomputed whenever the transform changes.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform()
        reflectHudConflict()
    }

    /**
     * Alignment and state values are bit flags tested with BitUtil.hasBits.
     */
    companion object {

        @JvmField
        var ALIGN_LEFT:Int = 4
        @JvmField
        var ALIGN_CENTER:Int = 1
        @JvmField
        var ALIGN_RIGHT:Int = 2
        @JvmField
        var STATE_UP:Int = 1
        @JvmField
        var STATE_DOWN:Int = 2
    }
}
