package unnamed

/**
 * A settings row with a switch: isChecked follows the switch and onChecked stores the change.
 * key and icon are accepted but not stored.
 */
class ToggleSettingItem(
    key: String, title: String, summary: String?, icon: Int,
    var isChecked: Boolean,
    val onChecked: (Boolean) -> Unit
) : BaseItem(title, summary)
