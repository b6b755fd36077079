// Stand-in for the entity store library's constraint exceptions, raised by flush and commit.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.EntityId

/** Names the stored field of an entity that broke a constraint: its entity id and DB field name. */
class EntityFieldHandler(val entityId: EntityId, val fieldName: String) {
    override fun toString() = "$entityId.$fieldName"
}

open class DataIntegrityViolationException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

open class CantRemoveEntityException(message: String?) : DataIntegrityViolationException(message)

open class CardinalityViolationException(val displayMessage: String) : DataIntegrityViolationException(displayMessage)

open class OrphanChildException(message: String?) : DataIntegrityViolationException(message)

open class ConstraintsValidationException(val causes: Collection<DataIntegrityViolationException>) :
    DataIntegrityViolationException(causes.joinToString("; ") { it.message ?: it.javaClass.simpleName })

/** Base of the violations tied to one field. */
open class FieldViolationException(message: String?, val entityFieldHandler: EntityFieldHandler) : DataIntegrityViolationException(message)

open class NullPropertyException(entityFieldHandler: EntityFieldHandler) :
    FieldViolationException("Required field $entityFieldHandler is empty", entityFieldHandler)

open class UniqueIndexViolationException(entityFieldHandler: EntityFieldHandler, value: Any?) :
    FieldViolationException("Value '$value' of $entityFieldHandler is not unique", entityFieldHandler)

open class UniqueIndexIntegrityException(entityFieldHandler: EntityFieldHandler, message: String?) :
    FieldViolationException(message, entityFieldHandler)

open class SimplePropertyValidationException(message: String?, val displayMessage: String, entityFieldHandler: EntityFieldHandler) :
    FieldViolationException(message, entityFieldHandler)

open class UserConstraintValidationException(message: String?, cause: Throwable? = null) : DataIntegrityViolationException(message, cause)
