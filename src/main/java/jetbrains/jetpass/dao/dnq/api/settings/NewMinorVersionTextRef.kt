/*
 * Reflective reference to XdEndUserAgreement.text under this name; it reads and writes the
 * agreement's nullable text.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

import kotlin.reflect.KMutableProperty1

internal val newMinorVersionTextRef: KMutableProperty1<XdEndUserAgreement, String?> = XdEndUserAgreement::text
