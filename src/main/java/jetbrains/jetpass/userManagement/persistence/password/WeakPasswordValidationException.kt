package jetbrains.jetpass.userManagement.persistence.password

import jetbrains.exodus.database.exceptions.EntityFieldHandler
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException

/**
 * A password was refused as too weak. [messageId] says why (see [PasswordStrengthSuggester]).
 */
class WeakPasswordValidationException(entityFieldHandler: EntityFieldHandler, val messageId: String) :
        SimplePropertyValidationException("Password is too weak", "Password is too weak", entityFieldHandler)
