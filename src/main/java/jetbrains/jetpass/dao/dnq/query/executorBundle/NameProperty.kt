/*
 * Singleton that delegates to XdVCSUserName::name, so it behaves as that non-null String property.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlin.reflect.KMutableProperty1

internal object NameProperty : KMutableProperty1<XdVCSUserName, String> by XdVCSUserName::name
