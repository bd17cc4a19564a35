package unnamed

/**
 * A section header item that has a title and a null second field.
 */
class TitledSection(title: String) : BaseItem(title, null) {
    init {
        // The creation time is read but not kept.
        System.currentTimeMillis()
    }
}
