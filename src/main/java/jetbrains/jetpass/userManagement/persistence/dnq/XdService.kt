package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.core.net.UriDecoder
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdSearchingNode
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdTextProp
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * A service (application) registered in the server; the server itself is the root service
 * ([XdRoots.rootService]). A service owns its permissions, resources and default roles, may hold a
 * licence, and is shown to the users of the groups and teams listed as its [viewers].
 */
class XdService(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdService>() {
        /** A new service; a null or blank key or name is left unset for the caller to fill in. */
        fun new(key: String?, name: String?): XdService = new {
            key?.takeIf { it.isNotBlank() }?.let { this.key = it }
            name?.takeIf { it.isNotBlank() }?.let { this.name = it }
        }

        /** The services [user] may see: those with a viewer among the user's groups and teams. */
        fun getServicesVisibleByUser(user: XdBaseUser): XdQuery<XdService> = filter { XdSearchingNode(it.isVisibleForUser(user)) }

        private val random = SecureRandom()

        private fun hash(salt: String, secret: String): String =
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("$salt:$secret".toByteArray()))
    }

    override var name by xdRequiredStringProp()
    var key by xdRequiredStringProp(unique = true)
    var applicationName by xdStringProp()
    var vendor by xdStringProp()
    var version by xdStringProp()
    var releaseDate by xdDateTimeProp()
    var homeUrl by xdStringProp()

    /** The base URLs as stored: one per line (see [UriDecoder]); [baseUrl] is the same field. */
    var baseUrls by xdTextProp(dbName = "baseUrl")
    var baseUrl by xdTextProp()
    val baseURLs: Iterable<String> get() = UriDecoder.fromString(baseUrls)

    /** The registered redirect URIs as stored: one per line; [redirectUri] is the same field. */
    var redirectUris by xdTextProp(dbName = "redirectUri")
    var redirectUri by xdTextProp()
    val redirectURIs: Iterable<String> get() = UriDecoder.fromString(redirectUris)

    /** Redirect URIs that were tried but are not registered: one per line, "uri TAB triedFrom TAB triedAt". */
    private var untrustedRedirects by xdTextProp()

    var userUriPattern by xdStringProp()
    var groupUriPattern by xdStringProp()
    var icon by xdLink0_1(XdFile)
    val iconURI: String? get() = icon?.let { toDataURI(it) }

    /** Trusted (verified) services; [verified] is the same field. */
    var trusted by xdBooleanProp()
    var verified by xdBooleanProp(dbName = "trusted")

    /** A salted hash of the service secret: "salt:hash". */
    private var secretHash by xdStringProp()

    val permissions: XdMutableQuery<XdPermission> by xdChildren0_N(XdPermission::service)
    val permission: XdMutableQuery<XdPermission> by xdLink0_N(XdPermission, dbName = "permissions")
    val resources: XdMutableQuery<XdResource> by xdChildren0_N(XdResource::service)
    val defaultRoles: XdMutableQuery<XdDefaultRole> by xdChildren0_N(XdDefaultRole::service)

    /** Groups and teams whose users see this service. */
    val viewers: XdMutableQuery<XdAuthorityHolder> by xdLink0_N(XdAuthorityHolder)
    var license: XdLicenseSettings? by xdLink0_1(XdLicenseSettings::service)

    private var hostServiceLink: XdService? by xdLink0_1(XdService, dbName = "hostService")

    /** The service whose licence the server runs under; the service itself until another is set. */
    var hostService: XdService
        get() = hostServiceLink ?: this
        set(value) {
            hostServiceLink = value
        }

    fun setSecret(secret: String) {
        val salt = ByteArray(12).also { random.nextBytes(it) }.let { Base64.getEncoder().encodeToString(it) }
        secretHash = "$salt:${hash(salt, secret)}"
    }

    /** Sets a new random secret and returns it; only its hash is stored. */
    fun generateSecret(): String = ByteArray(24).also { random.nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
            .also { setSecret(it) }

    val untrustedRedirectURIs: Iterable<UntrustedRedirectURI>
        get() = untrustedRedirects?.lines()?.filter { it.isNotEmpty() }?.map { line ->
            val parts = line.split('\t')
            UntrustedRedirectURI(parts[0], parts.getOrNull(1)?.ifEmpty { null }, parts.getOrNull(2)?.toLongOrNull())
        }.orEmpty()

    /** Records a redirect URI that was tried but is not registered; a URI already recorded is replaced. */
    fun addUntrustedRedirectUri(redirectURI: String, triedFrom: String?, triedAt: Long?): UntrustedRedirectURI {
        fun clean(s: String?) = s?.replace('\t', ' ')?.replace('\n', ' ')?.replace('\r', ' ')
        val result = UntrustedRedirectURI(clean(redirectURI)!!, clean(triedFrom), triedAt)
        storeUntrusted(untrustedRedirectURIs.filter { it.redirectURI != result.redirectURI } + result)
        return result
    }

    /** Registers a recorded untrusted redirect URI. */
    fun acceptUntrustedRedirectUri(redirectURI: String) {
        rejectUntrustedRedirectUri(redirectURI)
        if (redirectURI !in redirectURIs) redirectUris = UriDecoder.toString(redirectURIs + redirectURI)
    }

    /** Forgets a recorded untrusted redirect URI. */
    fun rejectUntrustedRedirectUri(redirectURI: String) {
        storeUntrusted(untrustedRedirectURIs.filter { it.redirectURI != redirectURI })
    }

    private fun storeUntrusted(uris: List<UntrustedRedirectURI>) {
        untrustedRedirects = uris.joinToString("\n") { "${it.redirectURI}\t${it.triedFrom.orEmpty()}\t${it.triedAt ?: ""}" }.ifEmpty { null }
    }

    /**
     * True when [user] may use this service: a service without a licence of its own, and the host
     * service (under whose licence the server runs, its user limit checked by HubLicenseCache),
     * admit everybody; otherwise the user must be among the licence's users.
     */
    fun isLicensedFor(user: XdBaseUser): Boolean {
        val license = license ?: return true
        return this == XdRoots.rootService.hostService || license.licensedUsers.contains(user)
    }

    /** True when one of [viewers] is the All Users group or a group or team [user] belongs to. */
    fun isVisibleForUser(user: XdBaseUser): Boolean {
        val allUsers = XdAllUsersGroup.instance
        return viewers.asSequence().any { it == allUsers || user.transitiveGroups.contains(it) || user.transitiveTeams.contains(it) }
    }
}
