/*
 * Puts the DAO's security checks in front of entity access. Queries pass through the DAO's
 * security filter, then are wrapped lazily into a sequence of API items, so callers only see
 * entities the filter keeps. The check functions return the entity they were given, so they can be
 * chained. When the DAO's security refuses, they throw a SecurityViolationException built by one
 * shared message helper. The resolve and wrap helpers convert between API items and persistent
 * entities through the DAO.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.sequence.EntitySequence
import jetbrains.jetpass.dao.dnq.api.sequence.EntityTransformSequence
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

/**
 * Filters with the DAO's security first, then wraps each entity through the DAO as the sequence is
 * consumed.
 */
fun <I : IdItem, E : XdEntity> XdQuery<out E>.toSequence(dao: JetPassReadOnlyDAO<I, E>): Sequence<I> {
    val securedQuery = dao.security.filter(this)
    return EntityTransformSequence(EntitySequence(securedQuery, dao.queryExecutor)) {
        dao.wrapEntity(it)
    }
}

/**
 * Security defaults to the executor's own. If both are null, the query is used unfiltered, and the
 * given transform takes the place of DAO wrapping.
 */
fun <I : IdItem, XD : XdEntity> XdQuery<out XD>.toSequence(queryExecutor: QueryExecutor<XD>? = null,
                                                           security: Security<XD>? = queryExecutor?.security,
                                                           transform: (XD) -> I): Sequence<I> {
    val securedQuery = security?.filter(this) ?: this
    return EntityTransformSequence(EntitySequence(securedQuery, queryExecutor), transform)
}

/**
 * XD may be a subtype of the DAO's entity type, so the caller gets back the narrower type for
 * chaining.
 */
fun <I : IdItem, XdDAO : XdEntity, XD : XdDAO> XD.checkUpdatable(dao: JetPassReadOnlyDAO<I, XdDAO>): XD {
    if (!dao.security.canUpdate(this)) {
        throw createSecurityException(BuiltinOperation.UPDATE, this, dao)
    }
    return this
}

/**
 * With no item, or an item that does not resolve, null is passed both to canUpdate and to the
 * exception message.
 */
fun <I : IdItem, XD : XdEntity> JetPassReadOnlyDAO<I, XD>.assertUpdatable(item: I? = null) {
    val xd = item?.resolveOrNull(this)

    if (!security.canUpdate(xd)) {
        throw createSecurityException(BuiltinOperation.UPDATE, xd, this)
    }
}

fun <I : IdItem, XD : XdEntity> XD.checkDeletable(dao: JetPassReadOnlyDAO<I, XD>): XD {
    if (!dao.security.canDelete(this)) {
        throw createSecurityException(BuiltinOperation.DELETE, this, dao)
    }
    return this
}

fun <I : IdItem, XD : XdEntity> XD.checkReadable(dao: JetPassReadOnlyDAO<I, XD>): XD {
    if (!dao.security.canRead(this)) {
        throw createSecurityException(BuiltinOperation.READ, this, dao)
    }
    return this
}

private fun <I : IdItem, XD : XdEntity> createSecurityException(
        operation: String,
        xd: XD?,
        dao: JetPassReadOnlyDAO<I, XD>
): DataAccessException {
    // The entity presentation goes between "for " and "is not permitted" with no space added here.
    // With a null entity the message holds only the operation name.
    val messageBuilder = StringBuilder().apply {
        append("Operation ").append(operation).append(" for ")
        if (xd != null) {
            dao.appendSecurityExceptionEntityPresentation(xd, this)
        }
        append("is not permitted")
    }
    return SecurityViolationException(messageBuilder.toString())
}

/**
 * Uses the reified type's simple name as the entity name in the exception when id is null.
 */
private inline fun <reified I : IdItem> I.requireID(): String {
    return id ?: throw EmptyFieldException(I::class.java.simpleName, "id")
}

/**
 * Returns the receiver itself when readable, so wrapIfCanReadOrNull can pass the result straight
 * to wrap.
 */
fun <I : IdItem, XD : XdEntity> XD.canReadOrNull(dao: JetPassReadOnlyDAO<I, XD>): XD? {
    return if (dao.security.canRead(this)) this else null
}

fun <I : IdItem, XD : XdEntity> XD.wrapIfCanReadOrNull(dao: JetPassReadOnlyDAO<I, XD>): I? = canReadOrNull(dao)?.wrap(dao)
fun <I : IdItem, XD : XdEntity> XD.wrap(dao: JetPassReadOnlyDAO<I, XD>): I =
        dao.wrapEntity(this)

fun <I : IdItem, XD : XdEntity> I.resolveOrNull(dao: JetPassReadOnlyDAO<I, XD>): XD? =
        dao.resolveOrNull(this)

/**
 * A null user gives null without touching the DAO.
 */
fun JetPassDAOContainer.resolveUser(user: User?): XdBaseUser? = user?.resolveOrNull(jetPassUserDAO)

fun JetPassDAOContainer.resolveUserDetails(details: UserDetails?): XdBaseUserDetails? =
        details?.resolveOrNull(jetPassUserDetailsDAO)

// Plain-call forms of the extensions above, for the call sites written as f(xd, dao).
@JvmName("checkReadableOf")
fun <I : IdItem, XD : XdEntity> checkReadable(xd: XD, dao: JetPassReadOnlyDAO<I, XD>): XD = xd.checkReadable(dao)

/**
 * Each JvmName keeps these functions from clashing with the extension forms, which compile to
 * static methods with the same parameters.
 */
@JvmName("checkUpdatableOf")
fun <I : IdItem, XdDAO : XdEntity, XD : XdDAO> checkUpdatable(xd: XD, dao: JetPassReadOnlyDAO<I, XdDAO>): XD = xd.checkUpdatable(dao)

@JvmName("checkDeletableOf")
fun <I : IdItem, XD : XdEntity> checkDeletable(xd: XD, dao: JetPassReadOnlyDAO<I, XD>): XD = xd.checkDeletable(dao)

@JvmName("wrapOf")
fun <I : IdItem, XD : XdEntity> wrap(xd: XD, dao: JetPassReadOnlyDAO<I, XD>): I = xd.wrap(dao)

@JvmName("wrapIfCanReadOrNullOf")
fun <I : IdItem, XD : XdEntity> wrapIfCanReadOrNull(xd: XD, dao: JetPassReadOnlyDAO<I, XD>): I? = xd.wrapIfCanReadOrNull(dao)

@JvmName("resolveOrNullOf")
fun <I : IdItem, XD : XdEntity> resolveOrNull(item: I, dao: JetPassReadOnlyDAO<I, XD>): XD? = item.resolveOrNull(dao)
