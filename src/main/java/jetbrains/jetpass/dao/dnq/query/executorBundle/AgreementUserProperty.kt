/*
 * Points at the consent property linking a consent to its user.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent

val AgreementUserProperty = XdEndUserAgreementConsent::user
