package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Strength
import java.util.Collections
import java.util.Enumeration
import java.util.ResourceBundle

/**
 * Picks the message id that tells a user how to improve a password. The ids are the keys of the
 * strength library's own messages, so a client can translate them.
 */
object PasswordStrengthSuggester {
    const val TOO_SHORT = "feedback.password.tooShort"
    const val MIN_LENGTH = 6

    /** Answers every key with the key itself, so feedback yields ids instead of texts. */
    private val ids = object : ResourceBundle() {
        override fun handleGetObject(key: String): Any = key
        override fun getKeys(): Enumeration<String> = Collections.emptyEnumeration()
    }

    /** [TOO_SHORT] for short passwords, else the library's warning or first suggestion, if any. */
    fun getMessageId(s: Strength): String? {
        if (s.password.length < MIN_LENGTH) return TOO_SHORT
        val feedback = s.feedback.withResourceBundle(ids)
        return feedback.warning?.takeIf { it.isNotEmpty() } ?: feedback.suggestions.firstOrNull()
    }
}
