/*
 * Reflective reference to XdEndUserAgreement.text; the value type is a nullable String, so get may
 * return null.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

import kotlin.reflect.KMutableProperty1

internal val endUserAgreementTextRef: KMutableProperty1<XdEndUserAgreement, String?> = XdEndUserAgreement::text
