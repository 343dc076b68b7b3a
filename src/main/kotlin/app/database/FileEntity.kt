package app.database

/** A row of the fileEntity table: a path under appdata/ and when it expires, as a GMT time. */
data class FileEntity(val path: String, val expiration: String)
