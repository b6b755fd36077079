package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Returns a [kotlin.reflect.KProperty1] representing the [XdBaseUser.licenses].
 */
val licensesProperty = XdBaseUser::licenses
