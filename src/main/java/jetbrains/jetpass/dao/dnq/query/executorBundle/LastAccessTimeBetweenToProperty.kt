/*
 * Singleton delegating all property members to XdBaseUser::lastAccessTime, naming that field for
 * the upper bound.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KMutableProperty1
import org.joda.time.DateTime

internal object LastAccessTimeBetweenToProperty : KMutableProperty1<XdBaseUser, DateTime?> by XdBaseUser::lastAccessTime
