package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.settings.Locale
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdConvertedProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdTextProp

/**
 * Settings shown to everybody: the default locale, the company logo, the login page message, the
 * end-user agreement and whether e-mail addresses must be verified.
 */
class XdPublicSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdPublicSettings>() {
        const val TYPE = "public"

        /** The locale used when none is set. */
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH

        override fun XdPublicSettings.initSingleton() {
            endUserAgreement = XdEndUserAgreement.new()
            reset()
        }
    }

    override val type: String get() = TYPE

    var locale: Locale by xdConvertedProp(DEFAULT_LOCALE, { it: Locale -> it.toLanguageTag() }, { it: String -> Locale.forLanguageTag(it) })
    var companyLogo by xdLink0_1(XdFile)
    var hubMottoHidden by xdBooleanProp()
    var loginMessage by xdTextProp()
    var emailVerificationRequired by xdBooleanProp()
    var endUserAgreement: XdEndUserAgreement by xdChild1(XdEndUserAgreement::settings)

    /** Restores the defaults; the end-user agreement and its versions stay. */
    override fun reset() {
        locale = DEFAULT_LOCALE
        companyLogo = null
        hubMottoHidden = false
        loginMessage = null
        emailVerificationRequired = false
    }
}
