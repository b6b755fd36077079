@file:JvmName("LastAccessTimePropertyReferenceKt")

package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Returns a [kotlin.reflect.KMutableProperty1] representing the [XdBaseUser.lastAccessTime].
 */
val lastAccessTimeProperty = XdBaseUser::lastAccessTime
