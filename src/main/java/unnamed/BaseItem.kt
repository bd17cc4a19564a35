package unnamed

/**
 * A row of the settings list: a title and an optional second line.
 */
open class BaseItem(val title: String, val summary: String?)
