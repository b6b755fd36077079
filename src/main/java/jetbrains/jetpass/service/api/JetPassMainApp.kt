package jetbrains.jetpass.service.api

import javax.inject.Inject
import javax.inject.Named
import org.springframework.core.env.Environment
import org.springframework.core.env.StandardEnvironment

/**
 * The server's installation settings, read once from the Spring environment (system properties,
 * environment variables, property sources) under the prefix `jetpass.`. The defaults describe a
 * self-hosted install. Without Spring, the settings come from system properties and environment
 * variables.
 */
@Named
class JetPassMainApp @Inject constructor(env: Environment) {

    constructor() : this(StandardEnvironment())

    private val setting: (String) -> String? = { env.getProperty("jetpass.$it")?.trim()?.ifEmpty { null } }

    class Auth(
            /** Key of the role that holds every permission; its new permissions are never restricted. */
            val ultimateRoleKey: String)

    val auth = Auth(setting("auth.ultimateRoleKey") ?: "system-admin")

    /** The server's address, which its links are built on. */
    val baseUrl: String = (setting("baseUrl") ?: "http://localhost:8080/jetpass").trimEnd('/')

    /** The address of the server's login pages. */
    val authUrl: String = setting("authUrl") ?: "$baseUrl/auth"

    /** Whether the vendor runs this instance for a customer. */
    val isHostedInstance: Boolean = setting("hosted")?.toBoolean() ?: false

    /**
     * Ids and keys of services that are trusted on creation (comma-separated); by default only the
     * server's own service.
     */
    val aprioryVerifiedServiceIds: Set<String> =
            (setting("aprioryVerifiedServiceIds") ?: HUB_DEFAULT_SERVICE_ID).split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** Key of the service that hosts this server, if any. */
    val masterServiceID: String? = setting("masterServiceId")

    val hubInstallationType: String? = setting("installationType") ?: "standalone"

    /** On hosted instances: the instance domain and the licence names it may use. */
    val hostedInstanceDomain: String? = setting("hosted.domain")
    val hostedLicenseName: String? = setting("hosted.licenseName")
    val freeHostedLicenseName: String? = setting("hosted.freeLicenseName")

    companion object {
        /** Id of the server's own service, the root service. */
        const val HUB_DEFAULT_SERVICE_ID = "0-0-0-0-0"
    }
}
