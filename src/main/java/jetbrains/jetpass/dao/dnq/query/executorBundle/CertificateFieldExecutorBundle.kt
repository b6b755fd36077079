/*
 * Registers the filter fields for trusted SSL certificates. Name is the primary search field, id
 * or name identifies a single certificate, and results sort by name. Certificates can be queried
 * by UUID, by exact name and by an enabled flag.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
class CertificateFieldExecutorBundle : XdFieldExecutorBundle<XdCertificate>(XdCertificate) {

    init {
        primaryFields.addAll(listOf("name"))
        identityFields.addAll(listOf("id", "name"))

        sort(XdCertificate::name)
        queryUUID(XdCertificate, "Trusted SSL certificate")

        queryPropertyEquals(XdCertificate::name, QValue.certificateName, "Trusted SSL certificate with the given name")

        queryIs("enabled", "Enabled certificate") {
            // A certificate counts as enabled when its disabled property is not true.
            XdCertificate.all().query(XdCertificate::disabled ne true)
        }
    }

}
