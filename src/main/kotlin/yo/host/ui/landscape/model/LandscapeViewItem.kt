package yo.host.ui.landscape.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * A landscape as the landscape screens show it: the list it comes from (categoryId, e.g. "author"
 * for the user's own, "recent"), its title, whether it needs the full version, whether it is the
 * location's current landscape, and the address of its thumbnail. The info is not parcelled: the
 * screen that gets the item looks it up in the collection again.
 */
class LandscapeViewItem(val categoryId: String?, val landscapeId: String) : Parcelable {
    var title: String? = null
    var showTitle = false
    var isPremium = false
    var isSelected = false
    var thumbnailUrl: String? = null
    /**
     * This is not parcelled, so it is null after the item crosses a parcel.
     */
    var landscapeInfo: LandscapeInfo? = null

    /** The landscape's id on the landscape server (its short id) for a server landscape, else its landscape id. */
    val id: String
        get() = if (LandscapeInfo.isRemote(landscapeId)) checkNotNull(Uri.parse(landscapeId).lastPathSegment) else landscapeId

    /** The landscapes published on the landscape server have comments there. */
    fun hasComments(): Boolean = LandscapeInfo.isRemote(landscapeId)

    /**
     * The thumbnail address and the title and selection flags are left out.
     */
    override fun toString(): String = "LandscapeViewItem(category=$categoryId, landscapeId=$landscapeId, title=$title, premium=$isPremium)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // createFromParcel reads the fields back in exactly this order; any change here must be
        // matched there.
        parcel.writeString(categoryId)
        parcel.writeString(landscapeId)
        parcel.writeString(title)
        parcel.writeString(thumbnailUrl)
        // The three flags travel as one array in the order showTitle, isPremium, isSelected; it
        // must stay three long to match the reader.
        parcel.writeBooleanArray(booleanArrayOf(showTitle, isPremium, isSelected))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LandscapeViewItem> {
        override fun createFromParcel(parcel: Parcel): LandscapeViewItem {
            // landscapeId was written from a non-null value; categoryId may come back null.
            val item = LandscapeViewItem(parcel.readString(), checkNotNull(parcel.readString()))
            item.title = parcel.readString()
            item.thumbnailUrl = parcel.readString()
            val flags = BooleanArray(3)
            parcel.readBooleanArray(flags)
            item.showTitle = flags[0]
            item.isPremium = flags[1]
            item.isSelected = flags[2]
            return item
        }

        override fun newArray(size: Int): Array<LandscapeViewItem?> = arrayOfNulls(size)
    }
}
