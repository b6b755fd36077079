package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.EntityFieldHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import jetbrains.jetpass.userManagement.persistence.password.PasswordStrengthSuggester
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/** A login with a password kept by the server (as a salted hash). */
class XdPasswordUserDetails(entity: Entity) : XdLoginUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPasswordUserDetails>()

    /** The service the account was imported from. */
    var originService by xdLink0_1(XdService)

    var passwordHash by xdStringProp()
    var salt by xdStringProp()

    /**
     * Stores [plain] as a new salted hash. A password weaker than the configured strength policy
     * (or shorter than the minimum length) is refused with [WeakPasswordValidationException].
     */
    fun setPassword(plain: String) {
        val strength = PasswordHashier.measure(plain, user, listOfNotNull(login))
        val policy = SpringUtils.lookup(CoreAuthModuleHolder::class.java, null, false)?.passwordStrengthPolicy
        if (plain.length < PasswordStrengthSuggester.MIN_LENGTH || (policy != null && strength.score < policy)) {
            val messageId = PasswordStrengthSuggester.getMessageId(strength) ?: PasswordStrengthSuggester.TOO_SHORT
            throw WeakPasswordValidationException(EntityFieldHandler(entity.id, "password"), messageId)
        }
        val newSalt = PasswordHashier.newSalt()
        salt = newSalt
        passwordHash = PasswordHashier.hash(plain, newSalt)
    }

    /** [plain] is the stored password. */
    fun checkPassword(plain: String): Boolean {
        val storedSalt = salt ?: return false
        val storedHash = passwordHash ?: return false
        return PasswordHashier.matches(plain, storedSalt, storedHash)
    }

    /** The password was changed in the current transaction. */
    fun hasPasswordChanged(): Boolean = hasChanges(XdPasswordUserDetails::passwordHash)
}
