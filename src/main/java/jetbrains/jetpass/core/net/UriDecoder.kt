package jetbrains.jetpass.core.net

/**
 * Stores a list of URIs as one string, one URI per line, and reads it back.
 */
object UriDecoder {
    /**
     * Trims each URI and drops blank ones; an empty list gives an empty string.
     */
    fun toString(uris: Iterable<String?>): String = uris.mapNotNull { it?.trim()?.ifEmpty { null } }.joinToString("\n")

    /**
     * The URIs stored by [toString]; null gives an empty list.
     */
    fun fromString(value: String?): List<String> = value?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
}
