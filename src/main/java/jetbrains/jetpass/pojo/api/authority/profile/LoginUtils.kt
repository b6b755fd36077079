package jetbrains.jetpass.pojo.api.authority.profile

/**
 * Makes logins of arbitrary text.
 */
object LoginUtils {
    private val notAllowed = Regex("[\\s/\\\\]+")

    /**
     * The text as a login: trimmed, with each run of whitespace and slashes turned into one
     * underscore; "user" when nothing is left. E.g. "John  Smith" gives "John_Smith".
     */
    @JvmStatic
    fun fix(login: String?): String = login?.trim()?.replace(notAllowed, "_")?.ifEmpty { null } ?: "user"
}
