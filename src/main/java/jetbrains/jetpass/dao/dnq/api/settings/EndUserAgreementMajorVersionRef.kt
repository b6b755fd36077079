/*
 * Reflective reference to XdEndUserAgreement.majorVersion; get and set take the agreement instance
 * as their receiver.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

import kotlin.reflect.KMutableProperty1

internal val endUserAgreementMajorVersionRef: KMutableProperty1<XdEndUserAgreement, Int> = XdEndUserAgreement::majorVersion
