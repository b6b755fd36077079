package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.reflect.KProperty1

/**
 * Nullable link, so a profile without an email contact never matches.
 */
internal val UsersWithVerifiedEmailProfileEmailContacts: KProperty1<XdProfile, XdEmailContact?> = XdProfile::email
