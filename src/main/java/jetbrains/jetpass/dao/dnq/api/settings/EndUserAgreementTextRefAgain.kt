/*
 * A second reflective reference to XdEndUserAgreement.text; it reads and writes the same property
 * as endUserAgreementTextRef.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

import kotlin.reflect.KMutableProperty1

internal val endUserAgreementTextRefAgain: KMutableProperty1<XdEndUserAgreement, String?> = XdEndUserAgreement::text
