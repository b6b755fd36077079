package jetbrains.jetpass.api.settings

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.ssl.KeyStore

// The settings of the server. A settings item sent for an update leaves every field that is null
// unchanged, so the fields are nullable here and implementations may narrow them.

/**
 * A settings group of the server.
 */
interface Settings : IdItem

/**
 * A licence of the server or of a service, and who it covers.
 */
interface LicenseSettings : Settings {
    val licenseKey: String?

    val licenseName: String?

    val users: Iterable<User>?

    /** Groups that the users joining through this licence are added to. */
    val autoJoinGroups: Iterable<UserGroup>?

    /** The licensed service; null for the server's own licence. */
    val service: Service?
}

/**
 * Settings every visitor may read.
 */
interface PublicSettings : Settings {
    val locale: Locale?

    /** The logo as a data URI; an empty one removes the logo on update. */
    val companyLogo: String?

    val isHubMottoHidden: Boolean?

    val loginMessage: String?

    val endUserAgreement: EndUserAgreement?

    val isEmailVerificationRequired: Boolean?
}

/**
 * The agreement users accept before using the server, versioned major.minor.
 */
interface EndUserAgreement {
    val isEnabled: Boolean?

    /** Whether REST clients must have accepted it too. */
    val isRequiredForREST: Boolean?

    val text: String?

    val majorVersion: Int?

    val minorVersion: Int?
}

/**
 * Settings for administrators only.
 */
interface InternalSettings : Settings {
    val sessionInterval: Int?

    val rememberMeInterval: Int?

    val isHashAnonymization: Boolean?

    val captchaPublicKey: String?

    val captchaPrivateKey: String?

    val debugCategories: Iterable<String>?
}

/**
 * Login by client certificates.
 */
interface ClientCertAuthSettings : Settings {
    /** The request header a proxy puts the client certificate in. */
    val certificateHeader: String?
}

/**
 * Limits on failed logins, per user name and per address.
 */
interface ThrottlingSettings : Settings {
    val isEnabled: Boolean?

    /** Keys never throttled. */
    val whiteList: Iterable<String>?

    val maxTrackingKeys: Int?

    val maxFailuresPerKey: Int?

    val cooldownValue: Int?

    val cooldownPeriodSec: Long?

    val blockedKeys: BlockedKeys?
}

/**
 * The keys blocked now.
 */
interface BlockedKeys

interface JabberSettings : Settings {
    val isEnabled: Boolean?

    val host: String?

    val port: Int?

    val serviceName: String?

    val isSASLEnabled: Boolean?

    val login: String?

    val password: String?
}

interface SMTPSettings : Settings {
    val isEnabled: Boolean?

    val host: String?

    val port: Int?

    val protocol: String?

    val from: String?

    val login: String?

    val password: String?

    /** The key store for TLS connections to the mail server. */
    val keyStore: KeyStore?
}

interface BackupSettings : Settings {
    val archiveType: String?

    val backupFolder: String?

    val namePrefix: String?

    val cronExpression: String?

    /** How many backups are kept. */
    val countToKeep: Int?

    val isDatabaseReadonly: Boolean?

    /**
     * The state of a backup that was started.
     */
    interface Status
}

interface ImportSettings : Settings {
    val importFolder: String?
}

/**
 * A mail to send to a user.
 */
interface SMTPMessage {
    /** The user to send it to, as a login, email or id. */
    val to: String

    val subject: String?

    val htmlText: String?

    val unsubscribeURL: String?
}

/**
 * A database migration and whether it was applied.
 */
interface Migration {
    val id: String?

    val applied: Boolean?
}

/**
 * Whether a newer server version is available.
 */
interface UpdateStatus

/**
 * A language of the user interface, e.g. English or German.
 */
typealias Locale = java.util.Locale
