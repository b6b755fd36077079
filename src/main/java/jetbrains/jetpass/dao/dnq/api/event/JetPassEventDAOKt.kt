/*
 * Declares the shared event listener, obtained as a Spring bean through SpringUtils.
 */
@file:JvmName("JetPassEventDAOKt")

package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.spring.SpringUtils

internal val eventListener: JetPassEventListener by SpringUtils.bean(null, false)
