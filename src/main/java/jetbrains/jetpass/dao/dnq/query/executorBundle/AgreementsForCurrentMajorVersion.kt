/*
 * Builds a query of users who consented to the end-user agreement's current major version, each
 * listed once.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

/**
 * The version is read from the public settings on every call, so a version change applies to the
 * next query; mapDistinct collapses users with several matching consents.
 */
val AgreementsForCurrentMajorVersion: () -> XdQuery<XdUser> = {
    XdEndUserAgreementConsent
        .all()
        .query(
            eq(getDBName(AgreementMajorVersionProperty, XdEndUserAgreementConsent::class), XdPublicSettings.instance.endUserAgreement.majorVersion)
        ).mapDistinct(
            AgreementUserProperty
        )
}
