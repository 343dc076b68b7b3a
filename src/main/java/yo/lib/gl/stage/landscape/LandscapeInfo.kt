package yo.lib.gl.stage.landscape

import android.content.res.Configuration
import android.net.Uri
import app.core.landscape.builtin.NativeLandscapeId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.Features
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo
import java.io.File

class LandscapeInfo(
    /**
     * Id for the landscape. Can be a native landscape id, or 'file://[path]'
     */
    val id: String?
    ) {
    /**
     * Receives one DeltaEvent per pending delta; listeners run inside validate's synchronized
     * block, so they hold this object's lock.
     */
    @JvmField
    val onChange = Signal<Event>()
    /**
     * Slot 0 is the default view added in init; setManifest only appends after it, and nothing
     * shown removes entries.
     */
    private val views = ArrayList<LandscapeViewInfo>()

    /**
     * user can like or dislike a landscape, DEFAULT - undefined
     */
    var likeStatus = LikeStatus.DEFAULT
        set(value) {
            // Assigning the current value returns early, so no delta is requested and no event
            // follows; the other invalidating setters below keep the same rule.
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isNotified: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()

        }
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()
    /**
     * Pending change set, or null when nothing is waiting; requestDelta creates it and validate
     * takes and clears it.
     */
    private var delta: LandscapeInfoDelta? = null
    private val validate = object : RsRunnable() {
        override fun run() {
            synchronized(this@LandscapeInfo) {
                val delta: LandscapeInfoDelta
                // The delta is detached before dispatch, so a listener that changes this object
                // during dispatch starts a fresh delta, which requestDelta schedules again.
                if (this@LandscapeInfo.delta != null) {
                    delta = this@LandscapeInfo.delta!!
                    this@LandscapeInfo.delta = null
                } else {
                    // Nothing pending, for example when a second run follows one that already
                    // consumed the delta: no event is sent.
                    return
                }

                // The DeltaEvent takes its type from a freshly created Event.
                var e: Event = Event.create()
                e = DeltaEvent(e.type, delta)
                onChange.dispatch(e)
            }
        }
    }
    private val validateAction = rs.lib.mp.action.DelayAction(validate, "Landscape.validate()", rs.lib.mp.Threads.getMainController())
    /**
     * Reading manifest before setManifest throws, because the property is lateinit; hasManifest
     * checks this first.
     */
    private lateinit var loadedManifest: LandscapeManifest

    val manifest: LandscapeManifest
        get() = loadedManifest

    @Synchronized
    fun apply() {
        validateAction.apply()
    }

    fun disLike() {
        if (likeStatus == LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    /**
     * Linear scan that returns the first view whose manifest id equals viewId, or null when none
     * does.
     */
    fun findViewById(viewId: String?): LandscapeViewInfo? {
        val count = views.size
        // Slot 0, the default view, is matched too; its manifest is set by setManifest.
        for (i in 0..count - 1) {
            val viewInfo = views[i]
            if (viewInfo.manifest.id == viewId) {
                return viewInfo
            }
        }

        return null
    }

    @Synchronized
    fun getDefaultView(): LandscapeViewInfo {
        // Always present, since init adds it before any other view.
        return views[0]
    }

    @Synchronized
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        // Only portrait or landscape are accepted; any other value, such as
        // Configuration.ORIENTATION_UNDEFINED, throws. The stored instance is returned, not a
        // copy.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return portraitInfo
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return landscapeInfo
        } else throw IllegalArgumentException("orienation=$orientation")
    }

        fun getUri(): Uri {
        return Uri.parse(id)
    }

    fun hasManifest() : Boolean {
        return this::loadedManifest.isInitialized
    }

    fun invalidateAll() {
        // Several changes made before validate runs share one delta, because requestDelta reuses
        // the pending one.
        requestDelta().all = true
    }

    val isContentUri: Boolean
        get() = id != null && isContentUrl(id)

    val isLiked: Boolean
        get() {
            return likeStatus == LikeStatus.LIKED
        }
    val isNative: Boolean
        get() {
            return id != null && isNative(id)
        }

    val isPremium: Boolean
        get() {
            return "com.yowindow.station" == id
        }

    fun like() {
        if (likeStatus == LikeStatus.LIKED) return
        likeStatus = LikeStatus.LIKED
        // The likeStatus setter has already requested the delta; this call gets the same pending
        // delta back.
        invalidateAll()
    }
    @Synchronized
    fun requestDelta(): LandscapeInfoDelta {
        // Reuses a pending delta, so all changes before the next validate run are merged into one
        // event; the action is invalidated on every call.
        var delta = delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        validateAction.invalidate()
        return delta
    }

    fun setManifest(manifest: LandscapeManifest) {
        loadedManifest = manifest
        // Slot 0 takes defaultView; the loop below starts at index 1 and does not visit
        // manifest.views[0].
        views[0].manifest = manifest.defaultView
        val count = manifest.views.size
        // With zero or one manifest view the range 1..count-1 is empty and no view is added.
        for (i in 1..count - 1) {
            val viewManifest = manifest.views[i]
            // Matching by id keeps existing view instances when setManifest is called again; views
            // missing from the new manifest stay in the list. Slot 0 is searched too, so an id
            // equal to the default view's id overwrites its manifest.
            var viewInfo = findViewById(viewManifest.id)
            if (viewInfo == null) {
                viewInfo = LandscapeViewInfo(this)
                views.add(viewInfo)
            }
            viewInfo.manifest = viewManifest
        }
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitInfo = info
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeInfo = info
        } else throw IllegalArgumentException("orienation=$orientation")
    }

    @set:Synchronized
    @get:Synchronized
    var landscapeClass: Class<Landscape>? = null
    /**
     * Persistent local path, without scheme. Content (document) landscapes have no local path.
     */
    @set:Synchronized
    @get:Synchronized
    var localPath: String? = null
        set(localPath) {
            // These checks run only in debug builds; release builds store any value.
            if (Features.isDebug) {
                if (localPath != null && localPath.startsWith(FILE_SCHEME_PREFIX)) {
                    throw IllegalArgumentException("path must NOT contain schema")
                }
            }
            if (Features.isDebug) {
                if (id != null && id.startsWith(CONTENT_SCHEME_PREFIX)) {
                    throw IllegalArgumentException("Document landscapes do NOT have local path")
                }
            }
            field = localPath
        }

    /**
     * Runs after the localPath declaration above, so the value assigned here is not reset by that
     * property's initializer.
     */
    init {
        views.add(LandscapeViewInfo(this))
        if (id != null && id.startsWith(FILE_SCHEME_PREFIX)) {
            localPath = id.replace(FILE_SCHEME_PREFIX, "")
        }
    }

    var filesExpirationGmt: Long = 0
        set(filesExpirationGmt) {
            if (field == filesExpirationGmt) return
            field = filesExpirationGmt
            invalidateAll()
        }

    var isNew = false
        set(isNew) {
            if (field == isNew) return
            field = isNew
            invalidateAll()
        }
    var isRedownloadPending: Boolean = false
        set(isRedownloadPending) {
            if (field == isRedownloadPending) return
            field = isRedownloadPending
            invalidateAll()
        }
    var isReloadPending = false
        set(isReloadPending) {
            if (field == isReloadPending) return
            field = isReloadPending
            invalidateAll()
        }

    /**
     * Unlike the fields above, these two have no custom setter and raise no change event.
     */
    var serverLandscapeInfo : ServerLandscapeInfo? = null
    var serverVersionCheckTimestamp : Long = 0

    var timestamp: Long = 0
        set(timestamp) {
            if (field == timestamp) return
            field = timestamp
            invalidateAll()
        }

    var trialTimestamp: Long = 0
        set(trialTimestamp) {
            if (field == trialTimestamp) return
            field = trialTimestamp
            invalidateAll()
        }

    var trialDaysCounter: Int = 0
        set(trialDaysCounter) {
            if (field == trialDaysCounter) return
            field = trialDaysCounter
            invalidateAll()
        }

    /**
     * Integer codes DEFAULT 0, LIKED 1, DISLIKED -1, mapped back by fromInt.
     */
    enum class LikeStatus private constructor(val status: Int) {

        DEFAULT(0),
        LIKED(1),
        DISLIKED(-1);

        companion object {

            fun fromInt(status: Int): LikeStatus {
                for (likeStatus in LikeStatus.values()) {
                    if (likeStatus.status == status) return likeStatus
                }
                // Any unknown code, such as 2, throws instead of returning a default.
                throw IllegalStateException("Required value was null.")
            }
        }
    }

    /**
     * Optional transform for one screen orientation; a null transform means none is stored.
     */
    class OrientationInfo {

        @JvmField
        var transform: LandscapeTransform? = null
        /**
         * Copies the transform with the LandscapeTransform copy constructor; a null transform
         * stays null.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (transform != null) {
                result.transform = LandscapeTransform(transform!!)
            }
            return result
        }



        /**
         * Produces {"scale":s,"pan":{"x":x,"y":y}}, or null when no transform is set.
         */
        fun toJsonString(): String? {
            if (transform == null) {
                return null
            }

            val result = LinkedHashMap<String, JsonElement>()
            rs.lib.mp.json.JsonUtil.putFloat(result, "scale",transform!!.scale)
            val pan = LinkedHashMap<String, JsonElement>()
            rs.lib.mp.json.JsonUtil.putNumber(pan, "x", transform!!.pan.x)
            rs.lib.mp.json.JsonUtil.putNumber(pan, "y", transform!!.pan.y)
            rs.lib.mp.json.JsonUtil.putElement(result, "pan", JsonObject(pan))

            return rs.lib.mp.json.JsonUtil.toJsonString(JsonObject(result))
        }

        companion object {
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                // Null or empty input yields null rather than an empty OrientationInfo.
                if (s == null || s == "") return null
                val json = rs.lib.mp.json.JsonUtil.parse(s)
                val info = OrientationInfo()
                val transform = LandscapeTransform()
                // JSON that is not an object gives an OrientationInfo with no transform.
                if (json !is JsonObject) return info
                info.transform = transform
                // Missing scale defaults to 1; missing pan leaves the pan as LandscapeTransform()
                // made it, and missing x or y inside pan default to 0.
                transform.scale = rs.lib.mp.json.JsonUtil.getFloat(json, "scale", 1F)
                val pan = rs.lib.mp.json.JsonUtil.getObject(json, "pan")
                if (pan != null) {
                    transform.pan.x = rs.lib.mp.json.JsonUtil.getFloat(pan, "x", 0F)
                    transform.pan.y = rs.lib.mp.json.JsonUtil.getFloat(pan, "y", 0F)
                }
                return info
            }

        }
    }
    @Synchronized
    override fun toString(): String {
        var result = "id=$id, localPath=$localPath"
        if (portraitInfo.transform != null) {
            result += "\nportraitInfo...\n" + portraitInfo.toJsonString()
        }
        if (landscapeInfo.transform != null) {
            result += "\nlandscapeInfo...\n" + landscapeInfo.toJsonString()
        }
        // Guarded because reading the lateinit manifest before setManifest would throw.
        if (hasManifest()) {
            result += "\nmanifest...\n$loadedManifest"
        }
        return result
    }

    companion object {
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val MIME_TYPE = "application/yowindow"
        const val FILE_SCHEME_PREFIX = "file://"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"
        private const val CONTENT_SCHEME_PREFIX = "content://"
        const val FILE_NAME_SUFFIX = ".yla"
        const val FILE_EXTENTION = "yla"

        @JvmStatic
        fun buildLocalLandscapeId(landscapeFile: File): String {
            return FILE_SCHEME_PREFIX + landscapeFile.absolutePath
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith(CONTENT_SCHEME_PREFIX)
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            return landscapeId.startsWith(FILE_SCHEME_PREFIX)
        }

        fun isNative(landscapeId: String): Boolean {
            return NativeLandscapeId.contains(landscapeId)
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            // Case-sensitive prefix check, so "HTTP:" is not treated as remote.
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun normalizeId(landscapeId: String?): String? {
            var result = landscapeId
            if (landscapeId != null && landscapeId.indexOf(FILE_SCHEME_PREFIX) == 0) {
                result = landscapeId.substring(FILE_SCHEME_PREFIX.length)
            }
            return result
        }
    }
}
