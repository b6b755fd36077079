package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.reflect.KProperty1

/**
 * Non-null Boolean that UsersWithVerifiedEmail compares with eq true.
 */
internal val UsersWithVerifiedEmailContactVerified: KProperty1<XdEmailContact, Boolean> = XdEmailContact::verified
