/*
 * Runs DAO work inside a transaction and turns storage-layer exceptions into the API's
 * DataAccessException family, logging them before rethrowing. The public daoTransaction calls
 * legacyTransactional, catches read-only, integrity, notification and license failures, and maps
 * each to an API exception; integrity violations go through wrapDataIntegrityViolationException.
 * That function calls getAPIClassField, which swaps persistent entity and field names for
 * API-facing ones using type descriptors from the container. The persistentEntityStore bean is
 * shared by the read-only check and the entity type lookup.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.exodus.database.exceptions.CardinalityViolationException
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.EntityFieldHandler
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.database.exceptions.OrphanChildException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.database.exceptions.UniqueIndexIntegrityException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.api.ServiceIsReadonlyException
import jetbrains.jetpass.dao.api.UserAlreadyExistsDataAccessException
import jetbrains.jetpass.dao.api.UserFriendlySecurityViolationException
import jetbrains.jetpass.dao.dnq.api.permissionCache.RestrictedOperationException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.notification.NotificationException
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.HubConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import jetbrains.ring.license.InvalidLicenseException
import mu.KLogger
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Reads the environment-level read-only flag of the shared store, so daoTransaction can tell a
 * read-only database from a write attempted in a read-only transaction.
 */
fun isDatabaseReadonly(): Boolean {
  return persistentEntityStore.environment.environmentConfig.envIsReadonly
}

/**
 * The same transaction with the container passed as the first argument.
 */
@JvmName("daoTransactionOf")
fun <T> daoTransaction(container: JetPassDAOContainer, createNewTransaction: Boolean = true, eval: (TransientStoreSession) -> T): T =
        container.daoTransaction(createNewTransaction, eval)

/**
 * Two nested try blocks are used so the outer catch sees both the exceptions translated by the
 * inner block and any DataAccessException thrown straight from eval. Each one is logged once and
 * rethrown unchanged.
 */
fun <T> JetPassDAOContainer.daoTransaction(
  createNewTransaction: Boolean = true,
  eval: (TransientStoreSession) -> T
): T {
  try {
    try {
      return legacyTransactional(createNewTransaction = createNewTransaction, block = eval)
    } catch (e: ReadonlyTransactionException) {
      // The database-wide read-only state gets its own ServiceIsReadonlyException. Any other
      // ReadonlyTransactionException becomes a generic DataWriteException that keeps the original
      // message.
      throw if (isDatabaseReadonly()) {
        ServiceIsReadonlyException()
      } else {
        DataWriteException(message = e.message, cause = e)
      }
    } catch (ex: DataIntegrityViolationException) {
      throw wrapDataIntegrityViolationException(ex = ex)
    } catch (e: NotificationException) {
      throw DataAccessException(errorCode = e.code, message = e.message, cause = e).apply {
        // The notification message is also exposed as the "cause" parameter, so API consumers can
        // read it beside the error code.
        parameters = mapOf("cause" to e.message)
      }
    } catch (e: InvalidLicenseException) {
      throw LicenseViolationException(cause = e)
    }
  } catch (ex: DataAccessException) {
    // AuthenticationException is rethrown without logging. Every other DataAccessException is
    // logged at error level with its stack trace.
    if (ex !is AuthenticationException)
      logger.error(ex) { ex.message }
    throw ex
  }
}

/**
 * Kotlin tests the when branches in order, so an exception that matches several listed types takes
 * the first match. Field-related violations are given API entity and field names through
 * getAPIClassField. Types not listed fall through to a generic DataWriteException.
 */
private fun JetPassDAOContainer.wrapDataIntegrityViolationException(ex: DataIntegrityViolationException): DataAccessException = when (ex) {
  is UserAlreadyExistsException -> UserAlreadyExistsDataAccessException(ex.email)
  is CantRemoveEntityException -> DataWriteException(ex.message, ex)
  is RestrictedOperationException -> UserFriendlySecurityViolationException(code = ex.code, message = ex.message, cause = ex)
  is UniqueIndexViolationException -> {
    val (type, field) = getAPIClassField(ex.entityFieldHandler)
    NotUniqueFieldException(type, field, cause = ex)
  }
  is NullPropertyException -> {
    val (type, field) = getAPIClassField(ex.entityFieldHandler)
    EmptyFieldException(type, field, cause = ex)
  }
  is WeakPasswordValidationException -> {
    val (type, field) = getAPIClassField(ex.entityFieldHandler)
    FieldException(
      message = ex.message,
      entityTypeName = type,
      fieldName = field,
      cause = ex
    ).apply {
      code = ex.messageId
    }
  }
  is HubConstraintValidationException -> DataAccessException(ex.message, ex).apply {
    code = ex.code
    parameters = ex.parameters
  }
  is CardinalityViolationException -> DataWriteException(ex.displayMessage, ex)
  is UniqueIndexIntegrityException -> {
    val (type, field) = getAPIClassField(ex.entityFieldHandler)
    NotUniqueFieldException(type, field, cause = ex)
  }
  is OrphanChildException -> DataWriteException(ex)
  is ConstraintsValidationException -> {
    // A ConstraintsValidationException with exactly one cause is translated as that cause. For
    // example, a single NullPropertyException cause becomes an EmptyFieldException. With zero
    // causes or with two or more, the result is a generic DataWriteException.
    val singleException = ex.causes.singleOrNull()
    if (singleException != null) {
      wrapDataIntegrityViolationException(ex = singleException)
    } else {
      DataWriteException(ex)
    }
  }
  is SimplePropertyValidationException -> {
    val (type, field) = getAPIClassField(ex.entityFieldHandler)
    FieldException(
      message = ex.displayMessage,
      entityTypeName = type,
      fieldName = field,
      cause = ex
    )
  }
  is UserConstraintValidationException -> DataAccessException(ex.message, ex)
  //in this case, we'll handle the exception as generic DataWriteException
  //TODO : better to provide API errors and related messages to the user instead of generic error message
  else -> DataWriteException(ex)
}


/**
 * Resolves the numeric typeId to an entity type name inside a transaction, then looks up its
 * descriptor. With no descriptor, the persistent type and field names are returned as they are.
 * Otherwise the API class's simple name is used, and the field name is replaced by apiField only
 * when the field descriptor is a MappedFieldDescriptor.
 */
private fun JetPassDAOContainer.getAPIClassField(entityFieldHandler: EntityFieldHandler): Pair<String, String>  {
  return legacyTransactional {
    persistentEntityStore.getEntityType(entityFieldHandler.entityId.typeId)
  }.let { entityTypeName ->
    entityFieldHandler.fieldName.let { persistentFieldName ->
      getDescriptorForEntityType(entityTypeName).let { typeDescriptor ->
        if (typeDescriptor == null) {
          entityTypeName to persistentFieldName
        } else {
          typeDescriptor.getFieldDescriptor(persistentFieldName).let { fieldDescriptor ->
            typeDescriptor.apiType.simpleName to
                (if (fieldDescriptor is MappedFieldDescriptor) fieldDescriptor.apiField else persistentFieldName)
          }
        }
      }
    }
  }
}

/**
 * Exceptions that carry a cause are logged at error level with the stack trace. Exceptions without
 * a cause are logged only at debug level, and without the exception object.
 */
fun <E : DataAccessException> KLogger.logError(ex: E,  message: () -> String) {
  if (ex.cause != null) {
    error(ex) { message.invoke() }
  } else {
    debug { message.invoke() }
  }
}

/**
 * Obtained through a SpringUtils.bean() delegate and shared by isDatabaseReadonly and
 * getAPIClassField.
 */
private val persistentEntityStore: PersistentEntityStoreImpl by SpringUtils.bean()
