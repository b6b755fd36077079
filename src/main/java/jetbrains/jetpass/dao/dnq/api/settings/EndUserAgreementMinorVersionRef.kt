/*
 * Reflective reference to XdEndUserAgreement.minorVersion; get and set take the agreement instance
 * as their receiver.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

import kotlin.reflect.KMutableProperty1

internal val endUserAgreementMinorVersionRef: KMutableProperty1<XdEndUserAgreement, Int> = XdEndUserAgreement::minorVersion
