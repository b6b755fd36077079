/*
 * Singleton that delegates to XdBaseUser::login, so it behaves as that non-null String property.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KMutableProperty1

internal object LoginProperty : KMutableProperty1<XdBaseUser, String> by XdBaseUser::login
