package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.reflect.KProperty1

/**
 * Link that UsersWithVerifiedEmail follows to turn matching profiles into users.
 */
internal val UsersWithVerifiedEmailProfileUser: KProperty1<XdProfile, XdUser?> = XdProfile::user
