package unnamed

/** A download's state; records store it by name. */
enum class DownloadStatus { PENDING, DOWNLOADING, PAUSED, COMPLETED, FAILED, CANCELED }
