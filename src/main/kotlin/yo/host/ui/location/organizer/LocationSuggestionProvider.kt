/*
 * Answers the search framework's suggestion queries with a three-column cursor holding an id, a
 * shown text and the intent data. The query text comes from the first selection argument. An empty
 * query lists the recent locations with "recent:" plus their id as data. A query shorter than
 * LocationOrganizer's minimum gets an empty cursor. Any other query is sent to the location
 * server, and each match's whole JSON record becomes its data. Writes are not supported.
 */
package yo.host.ui.location.organizer

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import app.core.Log
import app.core.model.data.server.RequestDefaults
import kotlinx.serialization.json.jsonArray
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Localizer
import yo.host.Host
import yo.lib.model.server.LocationServer
import yo.lib.mp.model.location.Location2
import java.net.URL

/**
 * The search view's suggestions (the query is the selection argument): the recent locations for
 * an empty query, none for a query shorter than the minimum, else the location server's matches
 * with their record as the intent data. A failed search gives one "error" row.
 */
open class LocationSuggestionProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Missing selection arguments count as an empty query, which gives the recents.
        val query = selectionArgs?.firstOrNull()?.trim() ?: ""
        val cursor = MatrixCursor(COLUMNS)
        if (query.isEmpty()) {
            for (id in Host.geti().getModel().getLocationManager().getRecents()) {
                // The _ID is the row count before the add, so the ids run 0, 1, 2 and so on.
                cursor.addRow(arrayOf(cursor.count, Location2.get(id)?.getName() ?: id, "recent:$id"))
            }
            return cursor
        }
        if (query.length < LocationOrganizer.getMinQueryLength(query)) return cursor
        val url = LocationServer.geti().composeLocationSearchUrl(RequestDefaults.locationServerUrl, query, null, 100, "full_search")
            ?: return cursor
        try {
            // Reads the server's reply on the calling thread and blocks until it arrives.
            for (record in JsonUtil.parse(URL(url).readText()).jsonArray) {
                cursor.addRow(arrayOf(cursor.count, JsonUtil.getString(record, "value"), JsonUtil.toJsonString(record)))
            }
        } catch (e: Exception) {
            // A network or parse failure keeps the rows already added and appends one "Error" row
            // with "error" as its data. For example, two parsed records and then a failure give
            // three rows with ids 0, 1 and 2.
            Log.error("LocationSuggestionProvider.query(), url=$url", e)
            cursor.addRow(arrayOf(cursor.count, Localizer.get("Error"), "error"))
        }
        return cursor
    }

    override fun getType(uri: Uri): String = SearchManager.SUGGEST_MIME_TYPE

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    private companion object {
        val COLUMNS = arrayOf(BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA)
    }
}
