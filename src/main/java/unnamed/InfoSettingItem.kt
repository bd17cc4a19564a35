package unnamed

/**
 * A settings row that only shows text; key is accepted but not stored.
 */
class InfoSettingItem(key: String, title: String, summary: String?) : BaseItem(title, summary)
