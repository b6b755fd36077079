package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Login by client certificate: the request header a front proxy puts the certificate in.
 */
class XdClientCertAuthSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdClientCertAuthSettings>() {
        const val TYPE = "clientCertAuth"
        const val DEFAULT_HEADER = "X-SSL-Client-Cert"

        override fun XdClientCertAuthSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var certificateHeader by xdRequiredStringProp()

    override fun reset() {
        certificateHeader = DEFAULT_HEADER
    }
}
