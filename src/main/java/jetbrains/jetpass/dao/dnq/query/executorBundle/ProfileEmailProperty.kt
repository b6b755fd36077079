/*
 * References XdProfile's nullable email link to an XdEmailContact as a mutable property, so a
 * profile may have no email.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.reflect.KMutableProperty1

internal val ProfileEmailProperty: KMutableProperty1<XdProfile, XdEmailContact?> = XdProfile::email
