package yo.lib.model.appdata

import app.database.FileEntity
import options.database.OptionsDatabaseHolder
import rs.lib.mp.task.LoadTask

/** Reads the records of the appdata files, the file entities, from the options database. */
class LoadAppdataFileEntities : LoadTask() {
    var entities: List<FileEntity> = emptyList()
        private set

    override fun doStart() {
        // The query runs on the thread that starts the task, before done() is called.
        entities = OptionsDatabaseHolder.instance.getOptions().fileEntityQueries.selectAll().executeAsList()
        done()
    }
}
