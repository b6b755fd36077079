/*
 * Reflective reference to XdEndUserAgreement.enabled, letting callers get or set the Boolean flag
 * on a given agreement.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

import kotlin.reflect.KMutableProperty1

internal val endUserAgreementEnabledRef: KMutableProperty1<XdEndUserAgreement, Boolean> = XdEndUserAgreement::enabled
