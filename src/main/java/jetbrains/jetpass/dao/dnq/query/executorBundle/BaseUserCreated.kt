package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlin.reflect.KMutableProperty1

import org.joda.time.DateTime

/**
 * Creation time of the user, as stored.
 */
internal object BaseUserCreated : KMutableProperty1<XdBaseUser, DateTime> by XdBaseUser::created
