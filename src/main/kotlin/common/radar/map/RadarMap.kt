package common.radar.map

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.core.Log
import common.radar.map.geo.LatLng
import common.radar.map.geo.LatLngBounds
import common.radar.map.geo.MarkerOptions
import common.radar.map.geo.ScreenPoint
import common.radar.map.tile.Tile
import common.radar.map.tile.state.TileState
import org.json.JSONObject
import rs.lib.mp.event.Signal

/**
 * Stand-in for the map renderer: no map service or map data is here. A plain view that draws a
 * blank base map with a 10 degree latitude/longitude grid, the markers and the tile layers the
 * radar overlay controller gives it, placed by a simple Web Mercator projection (MapProjection) of
 * the camera's latitude, longitude and zoom onto the view's size. Loaded tiles show their images,
 * tiles that failed show as red squares, tiles still loading as grey ones.
 */
class RadarMap(private val activity: Activity) : View(activity) {

    class UiSettings {
        var isZoomControlsEnabled = true
    }

    class VisibleRegion(val latLngBounds: LatLngBounds)

    /** Tiles drawn together with one opacity. */
    class TileLayer(val tiles: List<Tile>, val alpha: Float)

    val onMapReady = Signal<Boolean>()

    private val uiSettings = UiSettings()

    val mapProjection = MapProjection(this)

    var cameraTarget = LatLng(0.0, 0.0)
        private set

    var zoom = 0
        private set

    /** Tile borders and numbers are drawn. */
    var debugTiles = false

    /**
     * Assigning a new list redraws the view; changing a list in place does not.
     */
    var tileLayers: List<TileLayer> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Markers are drawn in the order they were added, so later ones are on top.
     */
    private val markers = ArrayList<Pair<Drawable, MarkerOptions>>()
    private var baseColor = Color.rgb(0xDD, 0xE6, 0xD5)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getUISettings(): UiSettings = uiSettings

    fun isMapServiceAvailable(): Boolean = true

    fun showErrorDialog() {
        Log.error("Map service not available")
    }

    /** Puts the map into the container view. */
    fun createMapFragment(containerViewId: Int) {
        // Throws when the activity has no such container, or when this view already has a parent.
        activity.findViewById<ViewGroup>(containerViewId)!!.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** onMapReady comes once the view has been laid out. */
    fun loadMapAsync() {
        // Handlers that read the visible region need the view's size, which is zero before layout.
        post { onMapReady.dispatch(true) }
    }

    fun onStart() {
    }

    fun onStop() {
    }

    /** A map style: a JSON object whose "background" is the base map's colour. */
    fun loadStyle(rawResId: Int) {
        // The resource is read whole as UTF-8. A missing "background" key, or a colour
        // Color.parseColor cannot read, throws.
        val json = resources.openRawResource(rawResId).use { it.readBytes().decodeToString() }
        baseColor = Color.parseColor(JSONObject(json).getString("background"))
        invalidate()
    }

    /**
     * The zoom is used as given, with no range check.
     */
    fun moveCamera(target: LatLng, zoom: Int) {
        cameraTarget = target
        this.zoom = zoom
        invalidate()
    }

    fun addMarkerFromResource(options: MarkerOptions) {
        // The drawable is resolved once, when the marker is added; an unknown resource id throws.
        markers.add(ContextCompat.getDrawable(context, options.iconRes)!! to options)
        invalidate()
    }

    /** The map draws the tile layers with their opacity, so tile images need none of their own. */
    fun getApplyTransparencyToTiles(): Boolean = false

    /**
     * Southwest is the bottom left pixel and northeast the top right, since screen y grows
     * southward. Before layout, with zero size, both corners are the camera target.
     */
    fun getVisibleRegion(): VisibleRegion = VisibleRegion(LatLngBounds(
        mapProjection.fromScreenLocation(ScreenPoint(0, height)),
        mapProjection.fromScreenLocation(ScreenPoint(width, 0))
    ))

    /**
     * Handlers are removed first, so an onMapReady post still pending reaches no one.
     */
    fun dispose() {
        onMapReady.removeAll()
        // This goes through the setter, so the view redraws empty before it is detached.
        tileLayers = emptyList()
        markers.clear()
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onDraw(canvas: Canvas) {
        // Drawing order is base colour, grid, tile layers in list order, then markers; each covers
        // the ones before.
        canvas.drawColor(baseColor)
        paint.color = Color.argb(60, 0, 0, 0)
        paint.strokeWidth = 1f
        // A meridian's x depends on longitude only, so latitude 0 serves for all of them.
        for (degrees in -180..180 step 10) {
            val x = mapProjection.toScreenLocation(LatLng(0.0, degrees.toDouble())).x
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
        }
        for (degrees in -80..80 step 10) {
            val y = mapProjection.toScreenLocation(LatLng(degrees.toDouble(), 0.0)).y
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
        }
        val rect = Rect()
        for (layer in tileLayers) {
            for (tile in layer.tiles) {
                // A tile's top left is its north and west edge, and its bottom right its south and
                // east edge.
                val nw = mapProjection.toScreenLocation(LatLng(tile.bounds.northeast.latitude, tile.bounds.southwest.longitude))
                val se = mapProjection.toScreenLocation(LatLng(tile.bounds.southwest.latitude, tile.bounds.northeast.longitude))
                // Neighbouring tiles project and round a shared edge the same way, so no gap shows
                // between them.
                rect.set(Math.round(nw.x), Math.round(nw.y), Math.round(se.x), Math.round(se.y))
                drawTile(canvas, tile, rect, layer.alpha)
            }
        }
        for ((drawable, options) in markers) {
            val p = mapProjection.toScreenLocation(options.position)
            val w = drawable.intrinsicWidth
            val h = drawable.intrinsicHeight
            val left = Math.round(p.x - w / 2f)
            // anchor is the share of the height above the position. Example: a 48 px icon with
            // anchor 1 at y 300 spans 252 to 300.
            val top = Math.round(p.y - h * options.anchor)
            drawable.setBounds(left, top, left + w, top + h)
            drawable.draw(canvas)
        }
    }

    private fun drawTile(canvas: Canvas, tile: Tile, rect: Rect, alpha: Float) {
        // A layer with alpha 0 or less draws nothing, not even debug borders.
        if (alpha <= 0f) return
        paint.style = Paint.Style.FILL
        val bitmap = tile.bitmap
        when {
            // A loaded tile without a bitmap falls through to the grey loading square.
            tile.state == TileState.STATE_LOADED && bitmap != null -> {
                // Alpha 0..1 becomes 0..255, so 0.5 gives 128.
                paint.alpha = Math.round(alpha * 255)
                canvas.drawBitmap(bitmap, null, rect, paint)
            }
            tile.state == TileState.STATE_ERROR -> {
                // Setting the colour also resets the alpha that a bitmap tile left on the shared
                // paint.
                paint.color = Color.argb(110, 0xE5, 0x39, 0x35)
                canvas.drawRect(rect, paint)
            }
            else -> {
                paint.color = Color.argb(50, 0x60, 0x60, 0x60)
                canvas.drawRect(rect, paint)
            }
        }
        if (debugTiles) {
            paint.style = Paint.Style.STROKE
            paint.color = Color.BLUE
            canvas.drawRect(rect, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = 24f
            // The label reads zoom/x/y, for example 5/17/11.
            canvas.drawText("${tile.zoom}/${tile.x}/${tile.y}", rect.left + 8f, rect.top + 30f, paint)
        }
    }
}
