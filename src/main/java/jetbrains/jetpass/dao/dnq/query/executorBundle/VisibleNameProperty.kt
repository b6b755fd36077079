/*
 * Holds the visibleName property reference twice: once internally and once publicly.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal val visibleNameProperty = XdBaseUser::visibleName

/**
 * Sets the JVM getter name explicitly for Java callers.
 */
@get:JvmName("getVisibleNamePropertyReference")
val VisibleNameProperty = XdBaseUser::visibleName
