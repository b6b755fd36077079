package jetbrains.jetpass.dao.duplicate.user

/**
 * How sure a duplicate finding must be, from the most to the least reliable.
 */
enum class Reliability {
    /** Same e-mail and same name. */
    NAME_EMAIL,
    /** Same e-mail. */
    EMAIL
}

/**
 * Progress of a duplicate search: [progress] of [total] units while it runs (null before the
 * first step), [total] of [total] once it is over.
 */
data class SearchProgress(val isInProgress: Boolean, val progress: Int?, val total: Int) {
    companion object {
        fun inProgress(progress: Int?, total: Int) = SearchProgress(true, progress, total)
        fun after(total: Int) = SearchProgress(false, total, total)
    }
}

/**
 * A user found to have duplicates.
 */
interface DuplicateUser {
    val userId: String
}

/**
 * Users that are probably one person, shown by the login, name and contacts of the first of them;
 * [banned] tells that one of them is banned.
 */
class DuplicateUserCluster(
        val users: List<DuplicateUser>,
        val login: String,
        val name: String,
        val email: String?,
        val jabber: String?,
        val banned: Boolean)
