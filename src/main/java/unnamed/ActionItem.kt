package unnamed

class ActionItem(
    id: String, title: String, subtitle: String?, index: Int,
    onClick: SettingsActionLambda
) : BaseItem(title, subtitle) {
    /**
     * Exposes the settings lambda as a plain no-argument function; id and index are accepted but
     * not stored.
     */
    val onClick: () -> Unit = onClick
}
