package yo.lib.gl.stage.landscape

import android.content.res.Configuration
import rs.lib.mp.display.Point
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.sky.SkyModel

/**
 * One view of a landscape (its default view, or one such as "night"): the sky and the land as
 * parts. The view takes the size of the landscape's viewport. Its land covers the view, centred;
 * the landscape's transform for the view's orientation (portrait or landscape) then zooms and pans
 * it, once the view is ready to take it. The parallax moves the camera on a circle: a part at a
 * distance d shifts by the land's parallax radius (a share of the view's size) turned by the
 * parallax rotation, times the distance to the land over d; the land is enlarged by the radius so
 * that the shift never bares its edge.
 */
open class LandscapeView @JvmOverloads constructor(
    landscape: Landscape?,
    private val viewInfo: LandscapeViewInfo? = null
) : LandscapePart() {
    @JvmField
    var land: LandPart? = null

    @JvmField
    var skyPart: ClassicSkyPart? = null

    /** Dispatched when the view's size changed. */
    @JvmField
    val onResize = Signal<Event>()

    @JvmField
    protected val tempPoint = Point()

    private var width = 0f
    private var height = 0f
    private var focalLength = 1f
    private var distanceToLand = 1000f
    private var radiusX = 0f
    private var radiusY = 0f
    private var rotationCos = 1f
    private var rotationSin = 0f
    /**
     * True from the start, so the orientation transform applies until it is turned off.
     */
    private var isReadyToTransform = true
    private var isOwnParallaxAnimation = false

    init {
        setLandscape(landscape)
    }

    override fun findView(): LandscapeView = this

    /**
     * A view made without its own info uses the landscape's default view.
     */
    fun getInfo(): LandscapeViewInfo = viewInfo ?: landscape!!.info.getDefaultView()

    override var vectorScale = 1f

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun getSkyModel(): SkyModel = stageModel.sky

    /** At the land's distance. */
    val pixelsPerMeter: Float
        get() = focalLength / distanceToLand * vectorScale

    fun setParallaxFocalLength(value: Float) {
        focalLength = value
    }

    fun setParallaxDistanceToLand(value: Float) {
        distanceToLand = value
    }

    /** Shares of the view's width and height. */
    fun setLandParallaxRadiusVector(x: Float, y: Float) {
        if (radiusX == x && radiusY == y) return
        radiusX = x
        radiusY = y
        updateLand()
    }

    /** The cosine and sine of the camera's angle on its circle. */
    fun setParallaxRotation(cos: Float, sin: Float) {
        rotationCos = cos
        rotationSin = sin
        updateLand()
    }

    fun setReadyToTransform(value: Boolean) {
        if (isReadyToTransform == value) return
        isReadyToTransform = value
        updateLand()
    }

    fun setOwnParallaxAnimation(value: Boolean) {
        isOwnParallaxAnimation = value
    }

    fun isOwnParallaxAnimation(): Boolean = isOwnParallaxAnimation

    fun projectShiftAtDistance(distance: Float): Point {
        // A NaN or non-positive distance shifts as if at the land's distance. Example:
        // distanceToLand 1000 and distance 500 give k 2, twice the land's shift.
        val k = if (distance.isNaN() || distance <= 0f) 1f else distanceToLand / distance
        // Example: radiusX 0.02, width 1000, cos 1 and k 1 shift 20 px.
        return Point(radiusX * width * rotationCos * k, radiusY * height * rotationSin * k)
    }

    fun addSkyPart(part: ClassicSkyPart) {
        skyPart = part
        add(part)
    }

    fun addLandPart(part: LandPart) {
        land = part
        add(part)
    }

    /** How much of the land is at a point of the stage, 0..1; a view without a land mask has none. */
    protected open fun doGetLandPointAlpha(x: Float, y: Float): Float = 0f

    override fun doAttach() {
        // The sky is hidden only when the manifest says so; a view without a manifest shows it.
        skyPart?.dob?.isVisible = getInfo().manifest?.wantSky ?: true
    }

    override fun doLayout() {
        val landscape = landscape ?: return
        var w = landscape.viewportWidth.toFloat()
        var h = landscape.viewportHeight.toFloat()
        // A viewport without a size falls back to the land's own size.
        if (w <= 0f || h <= 0f) {
            w = land?.width?.toFloat() ?: 0f
            h = land?.height?.toFloat() ?: 0f
        }
        val resized = w != width || h != height
        width = w
        height = h
        updateLand()
        // onResize follows the land's new placement, and only when the size changed.
        if (resized) onResize.dispatch(null)
    }

    private fun updateLand() {
        val land = land ?: return
        val lw = land.width.toFloat()
        val lh = land.height.toFloat()
        // Until the view is attached and both sizes are known, setters only store values; the next
        // layout places the land.
        if (!isAttached || lw <= 0f || lh <= 0f || width <= 0f || height <= 0f) return
        // A square view counts as landscape.
        val orientation = if (width >= height) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        val transform = if (isReadyToTransform) landscape!!.info.getOrientationInfo(orientation).transform else null
        // Example: view 1000x600, land 2000x1000: cover scale max(0.5, 0.6) = 0.6, radius 0.05
        // makes it 0.66, so the land is 1320x660 and overhangs 160 px each side.
        var scale = maxOf(width / lw, height / lh) * (1 + 2 * maxOf(radiusX, radiusY))
        if (transform != null) scale *= transform.scale
        val shift = projectShiftAtDistance(land.getParallaxDistance())
        // The pan is in land units, so it scales with the land.
        val panX = (transform?.pan?.x ?: 0f) * scale
        val panY = (transform?.pan?.y ?: 0f) * scale
        land.setScale(scale)
        // Positions round to whole pixels.
        land.setX(Math.round((width - lw * scale) / 2 + panX + shift.x))
        land.setY(Math.round((height - lh * scale) / 2 + panY + shift.y))
    }
}
