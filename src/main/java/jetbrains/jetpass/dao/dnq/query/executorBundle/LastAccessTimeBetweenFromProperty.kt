/*
 * Singleton delegating all property members to XdBaseUser::lastAccessTime, naming that field for
 * the lower bound.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KMutableProperty1
import org.joda.time.DateTime

internal object LastAccessTimeBetweenFromProperty : KMutableProperty1<XdBaseUser, DateTime?> by XdBaseUser::lastAccessTime
