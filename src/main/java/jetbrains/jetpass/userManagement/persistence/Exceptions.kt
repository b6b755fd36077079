package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException

/**
 * A model rule refused a change. [code] is the machine-readable error code, [parameters] are the
 * values shown next to the message; the DAO layer turns it into a DataAccessException carrying both.
 */
open class HubConstraintValidationException(
        val code: String,
        developerMessage: String,
        errorParameters: Map<String, String> = emptyMap()
) : UserConstraintValidationException(developerMessage) {
    val parameters: Map<String, String> = errorParameters
}

/**
 * E-mail verification and SMTP settings contradict each other: verification cannot be required
 * while SMTP is disabled, and SMTP cannot be disabled while verification is required.
 */
class EmailVerificationException private constructor(code: String, message: String) :
        HubConstraintValidationException(code, message) {
    companion object {
        fun smtpSettingsDisabled() = EmailVerificationException("email-verification-smtp-disabled",
                "Email verification cannot be required while SMTP settings are disabled")

        fun verificationRequired() = EmailVerificationException("email-verification-required",
                "SMTP settings cannot be disabled while email verification is required")
    }
}

/**
 * A user with the same [email] already exists, so a new one must not be created.
 */
class UserAlreadyExistsException(val email: String?) :
        DataIntegrityViolationException("User with email ${email ?: "<none>"} already exists")
