/*
 * Keeps LandscapeInfoCollection and the landscapes table of the options database in step.
 * readFromDatabase seeds the collection with built-in landscapes and then overlays every stored
 * row, while startModelListening subscribes to collection changes and writes the fully changed
 * entries back. Writes go through LandscapeParcel snapshots taken on the calling thread, which
 * WriteParcelsTask then stores off that thread in one transaction.
 */
package yo.lib.model.landscape

import android.annotation.SuppressLint

import java.util.ArrayList
import java.util.HashSet

import app.core.Log
import rs.lib.mp.ErrorReporter
import rs.lib.mp.Features
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

import options.database.OptionsDatabaseHolder
import app.database.LandscapeRecord
import app.core.landscape.builtin.NativeLandscapeId

import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

class LandscapeRepository {

    /**
     * Only landscapes with at least one delta flagged all are saved; ids whose deltas are all
     * partial are ignored, and a null delta list is reported and skipped.
     */
    private val onLandscapeCollectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val event = e as DeltaEvent
            val delta = event.delta as LandscapeInfoCollectionDelta
            val deltas = delta.map
            val changedIds = HashSet<String>()
            for (landscapeId in deltas.keys) {
                val list = deltas[landscapeId]
                if (list == null) {
                    ErrorReporter.report(IllegalStateException("deltas missing"))
                    continue
                }
                for (i in list.indices) {
                    if (list[i].all) {
                        changedIds.add(landscapeId)
                        break
                    }
                }
            }
            // No write task is started when nothing qualifies.
            if (changedIds.isEmpty()) {
                return
            }
            handleCollectionChange(changedIds)
        }
    }

    private fun addNativeLandscapes() {
        // Landscapes for which createLandscapeInfo returns null are skipped, and one id is added
        // only when Features.allowVillage2 is set.
        for (nativeLandscape in NativeLandscapeId.all) {
            val id = "landscape"
            val info = NativeLandscapeId.createLandscapeInfo(id, nativeLandscape)
            if (info == null) continue
            if (info.id == "com.yowindow.village2" && !Features.allowVillage2) continue
            LandscapeInfoCollection.put(info)
        }
    }

    private fun handleCollectionChange(changedLandscapeIds: Set<String>) {
        Log.debugFormat(
            LOG_TAG,
            "handleLandscapeChange: count=%d",
            changedLandscapeIds.size
        )
        val parcels = ArrayList<LandscapeParcel>()
        for (id in changedLandscapeIds) {
            // Each changed id must still be in the collection; a missing one throws before any
            // parcel is written.
            val landscapeInfo = LandscapeInfoCollection.get(id)
                ?: throw IllegalStateException("Required value was null.")
            parcels.add(LandscapeParcel(landscapeInfo))
        }
        // Parcels copy the values now, so the background write does not read LandscapeInfo objects
        // that may change meanwhile.
        WriteParcelsTask(parcels).start()
    }

    private fun readInfo(info: LandscapeInfo, record: LandscapeRecord) {
        // Database flags are stored as Long, and any non-zero value means true.
        info.isNew = record.isNew != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(record.likeStatus.toInt())
        info.isNotified = record.isNotified != 0L
        info.isRedownloadPending = record.isRedownloadPending != 0L
        val timestamp = record.timestamp
        // A null timestamp becomes 0.
        info.timestamp = timestamp?.toLong() ?: 0L
        info.trialTimestamp = record.trialTimestamp
        val portraitInfo = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientationInfoPortrait)
        // Orientation slot 1 is filled from the portrait column and slot 2 from the landscape
        // column; when parsing yields null the slot keeps its current value.
        if (portraitInfo != null) {
            info.setOrientationInfo(1, portraitInfo)
        }
        val landscapeInfo = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientationInfoLandscape)
        if (landscapeInfo != null) {
            info.setOrientationInfo(2, landscapeInfo)
        }
        info.filesExpirationGmt = record.filesExpirationGmt
        info.trialDaysCounter = record.trialDaysCounter.toInt()
        val serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(record.serverLandscapeInfo)
        info.serverLandscapeInfo = serverInfo
    }

    @SuppressLint("WrongThread")
    fun readFromDatabase() {
        // Built-in landscapes are added first, so a stored row with the same id updates that entry
        // instead of creating a new one.
        addNativeLandscapes()
        val startTime = System.currentTimeMillis()
        val options = OptionsDatabaseHolder.instance.getOptions()
        val queries = options.landscapeQueries
        val records = queries.selectAll().executeAsList()
        for (record in records) {
            val landscapeId = record.id
            var info = LandscapeInfoCollection.get(landscapeId)
            if (info == null) {
                info = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(info)
            }
            readInfo(info, record)
        }
        Log.debugFormat(
            LOG_TAG,
            "readFromDatabase: %d records in %d ms",
            records.size,
            System.currentTimeMillis() - startTime
        )
    }

    fun removeLandscape(landscapeId: String) {
        // Only the database row is deleted; the collection entry is left alone.
        OptionsDatabaseHolder.instance.getOptions().landscapeQueries.delete(landscapeId)
        Log.debugFormat(LOG_TAG, "removeLandscape: %s removed", landscapeId)
    }

    fun startModelListening() {
        // Without this call, collection changes are not persisted.
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    /**
     * Flat snapshot of a LandscapeInfo in the column types of the landscapes table, with booleans
     * stored as 0 or 1.
     */
    class LandscapeParcel(info: LandscapeInfo) {
        val id: String
        val isNew: Long
        val isNotified: Long
        val likeStatus: Long
        val isRedownloadPending: Long
        val timestamp: Long
        val trialTimestamp: Long
        val portraitInfo: String?
        val landscapeInfo: String?
        val filesExpirationGmt: Long
        val trialDaysCounter: Long
        /**
         * Never set from the info, so every write stores 0 for this column.
         */
        var isTrialDayNotificationPending: Long = 0L
            private set
        val serverLandscapeInfo: String?

        init {
            // A LandscapeInfo without an id cannot be stored and throws here.
            id = info.id ?: throw IllegalStateException("Required value was null.")
            isNew = if (info.isNew) 1L else 0L
            isNotified = if (info.isNotified) 1L else 0L
            likeStatus = info.likeStatus.status.toLong()
            isRedownloadPending = if (info.isRedownloadPending) 1L else 0L
            timestamp = info.timestamp
            trialTimestamp = info.trialTimestamp
            portraitInfo = info.getOrientationInfo(1).toJsonString()
            landscapeInfo = info.getOrientationInfo(2).toJsonString()
            filesExpirationGmt = info.filesExpirationGmt
            trialDaysCounter = info.trialDaysCounter.toLong()
            serverLandscapeInfo = info.serverLandscapeInfo?.let { it.toJsonString() }
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
