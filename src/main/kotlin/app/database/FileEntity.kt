package app.database

/** A row of the fileEntity table: a path under appdata/ and when it expires, as a GMT time "yyyy-MM-dd HH:mm:ss". */
data class FileEntity(val path: String, val expiration: String)
