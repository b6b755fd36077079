/*
 * Singleton that delegates every property member to XdBaseUser::lastAccessTime, so it reads and
 * writes that same nullable field.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KMutableProperty1
import org.joda.time.DateTime

internal object BaseUserLastAccessTime : KMutableProperty1<XdBaseUser, DateTime?> by XdBaseUser::lastAccessTime
