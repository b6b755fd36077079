package jetbrains.jetpass.dao.api

/**
 * A failure of a DAO operation, reported to the client. [code] names the kind of error for
 * clients that translate messages, and [parameters] hold the values the message mentions.
 */
open class DataAccessException(
    errorCode: String?,
    message: String?,
    cause: Throwable? = null,
    params: Map<String, String?>? = null
) : RuntimeException(message, cause) {
    var code: String? = errorCode

    var parameters: Map<String, String?>? = params

    constructor(message: String?) : this(null, message)

    constructor(message: String?, cause: Throwable?) : this(null, message, cause)

    constructor(cause: Throwable?) : this(null, cause?.message ?: cause?.toString(), cause)
}

/**
 * A write that the store refused.
 */
open class DataWriteException(message: String?, cause: Throwable? = null) : DataAccessException(message, cause) {
    constructor(cause: Throwable?) : this(cause?.message ?: cause?.toString(), cause)
}

/**
 * An operation the caller has no permission for.
 */
open class SecurityViolationException(
    message: String?,
    cause: Throwable? = null,
    code: String? = null
) : DataAccessException(code, message, cause)

/**
 * A denied operation with a message meant for the user, identified by [code].
 */
open class UserFriendlySecurityViolationException(code: String?, message: String?, cause: Throwable?) :
    SecurityViolationException(message, cause, code)

/**
 * An item that does not exist or that the caller may not see.
 */
open class ItemNotFoundException(message: String?) : DataAccessException("item-not-found", message) {
    /**
     * For the item of type [typeName] with the [id]; both go to the parameters.
     */
    constructor(typeName: String?, id: String?) : this("$typeName with id [$id] is not found") {
        parameters = mapOf("type" to typeName, "id" to id)
    }
}

/**
 * A wrong value of a field of an item; the type and the field go to the parameters.
 */
open class FieldException(
    message: String?,
    entityTypeName: String?,
    fieldName: String,
    cause: Throwable? = null
) : DataAccessException("field-error", "$entityTypeName.$fieldName $message", cause,
    mapOf("type" to entityTypeName, "field" to fieldName))

/**
 * A required field without a value.
 */
open class EmptyFieldException(entityTypeName: String?, fieldName: String, cause: Throwable? = null) :
    FieldException("is required", entityTypeName, fieldName, cause) {
    init {
        code = "field-empty"
    }
}

/**
 * A value that another item of the type already has in a field where values must be unique.
 */
open class NotUniqueFieldException(entityTypeName: String?, fieldName: String, cause: Throwable? = null) :
    FieldException("must be unique", entityTypeName, fieldName, cause) {
    init {
        code = "field-not-unique"
    }
}

/**
 * An operation the licence of the server does not allow.
 */
open class LicenseViolationException(cause: Throwable) :
    DataAccessException("license-violation", cause.message ?: "License violation", cause)

/**
 * A write while the server runs in read-only mode.
 */
open class ServiceIsReadonlyException :
    DataAccessException("service-readonly", "The service is in read-only mode, data cannot be changed")

/**
 * A new user whose email another user has already.
 */
open class UserAlreadyExistsDataAccessException(email: String?) :
    DataAccessException("user-already-exists", "User with email [$email] already exists", null, mapOf("email" to email))
