/*
 * Points at the consent property holding the agreement's major version.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent

val AgreementMajorVersionProperty = XdEndUserAgreementConsent::majorVersion
