package unnamed

/**
 * Formats one preference as an indented "name = value" line for toString.
 */
class MapEntryFormatter : (Map.Entry<PreferencesKey<*>, Any>) -> CharSequence {

    override fun invoke(entry: Map.Entry<PreferencesKey<*>, Any>): CharSequence{
        return "  ${entry.key.name} = ${entry.value}"
    }

}
