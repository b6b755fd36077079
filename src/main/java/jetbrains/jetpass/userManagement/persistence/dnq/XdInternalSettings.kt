package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

/**
 * Settings of the server's own behaviour: session lengths, anonymisation of erased users and the
 * reCAPTCHA keys (only stored here; the check happens at login).
 */
class XdInternalSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdInternalSettings>() {
        const val TYPE = "internal"

        /** Default session length: 30 minutes, in seconds. */
        const val DEFAULT_SESSION_INTERVAL = 30 * 60

        /** Default "remember me" length: 30 days, in seconds. */
        const val DEFAULT_REMEMBER_ME_INTERVAL = 30 * 24 * 60 * 60

        override fun XdInternalSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var sessionInterval by xdIntProp(default = DEFAULT_SESSION_INTERVAL)
    var rememberMeInterval by xdIntProp(default = DEFAULT_REMEMBER_ME_INTERVAL)
    var hashAnonymization by xdBooleanProp()
    var captchaPublicKey by xdStringProp()
    var captchaSecretKey by xdStringProp()

    /** The API name of [captchaSecretKey]; the same field. */
    var captchaPrivateKey by xdStringProp(dbName = "captchaSecretKey")

    override fun reset() {
        sessionInterval = DEFAULT_SESSION_INTERVAL
        rememberMeInterval = DEFAULT_REMEMBER_ME_INTERVAL
        hashAnonymization = false
        captchaPublicKey = null
        captchaSecretKey = null
    }
}
