package unnamed

class ActionItem(
    key: String, title: String, summary: String?, icon: Int,
    onClick: () -> Unit
) : BaseItem(title, summary) {
    /**
     * Exposes the settings lambda as a plain no-argument function; key and icon are accepted but
     * not stored.
     */
    val onClick: () -> Unit = onClick
}
