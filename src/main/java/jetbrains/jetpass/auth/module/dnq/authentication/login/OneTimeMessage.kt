package jetbrains.jetpass.auth.module.dnq.authentication.login

import jetbrains.jetpass.dao.api.DataAccessException

/**
 * A message shown once to the user after a login, identified by [code].
 */
abstract class OneTimeMessage(val code: String) {
    abstract val text: String?

    override fun toString() = "$code: $text"
}

/**
 * A login error.
 */
class ErrorMessage(val error: DataAccessException) : OneTimeMessage(error.code ?: DataAccessException::class.java.simpleName) {
    override val text: String? get() = error.message
}

/**
 * A message known by its code alone.
 */
class SimpleCodeMessage(code: String) : OneTimeMessage(code) {
    override val text: String? get() = null
}
