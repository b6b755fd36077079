/*
 * References XdEmailContact's Boolean verified flag as a mutable property, so code in this module
 * can read or set it.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.reflect.KMutableProperty1

internal val EmailContactVerifiedProperty: KMutableProperty1<XdEmailContact, Boolean> = XdEmailContact::verified
