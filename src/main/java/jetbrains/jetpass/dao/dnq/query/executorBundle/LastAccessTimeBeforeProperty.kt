/*
 * Singleton delegating all property members to XdBaseUser::lastAccessTime, used to name that field
 * in the before query.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KMutableProperty1
import org.joda.time.DateTime

internal object LastAccessTimeBeforeProperty : KMutableProperty1<XdBaseUser, DateTime?> by XdBaseUser::lastAccessTime
