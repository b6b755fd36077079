/*
 * Checks a login and password by posting them as JSON to a remote sign-in server and turns the
 * answer into ExternalUserDetails. authenticate opens an HttpURLConnection and writes the
 * credentials. It maps 200 to deserialize, 401 to null, and any other status or I/O failure to
 * AuthenticationException with SERVER_ERROR. deserialize matches the answer to details of this
 * module already stored, by login or e-mail, so the result's id points at them.
 * ExternalUserDetails looks up its user through the API as root, which needs those stored details.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * Spring beans resolved on first use; ExternalUserDetails.user needs both.
 */
private val api by bean<API>()
private val principalManager by bean<HubPrincipalManager>()
/**
 * One mapper for the whole file: it writes request bodies and parses answers.
 */
private val mapper = ObjectMapper()

/**
 * A module that asks a sign-in server at [url]: `POST <url>/authenticate` with the JSON object
 * `{"login", "password"}` is answered 200 with the user (`{"login", "name", "email",
 * "emailVerified"}`) or 401 for wrong credentials.
 */
class XdHttpPasswordAuthModule(entity: Entity) : XdExternalPasswordAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdHttpPasswordAuthModule>() {
        const val SERVER_ERROR = "hub-auth-server-error"
    }

    override val credentialsType: Class<out Credentials> get() = UsernamePasswordCredentials::class.java

    override fun authenticate(credentials: Credentials): UserDetails? {
        val login = (credentials as UsernamePasswordCredentials).username
        val connection = (URL("${url?.trimEnd('/')}/authenticate").openConnection() as HttpURLConnection).also {
            // Both timeouts are in milliseconds, and 0 means wait without limit.
            it.connectTimeout = connectionTimeout
            it.readTimeout = readTimeout
            it.requestMethod = "POST"
            it.doOutput = true
            it.setRequestProperty("Content-Type", "application/json")
        }
        try {
            // Writing the body sends the request, and responseCode then waits for the answer, so
            // this step must come first.
            connection.outputStream.use { mapper.writeValue(it, mapOf("login" to login, "password" to credentials.password)) }
            return when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> deserialize(connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
                HttpURLConnection.HTTP_UNAUTHORIZED -> null
                else -> throw AuthenticationException(SERVER_ERROR, "$name at $url answered ${connection.responseCode}")
            }
        } catch (e: IOException) {
            // Refused connections and timeouts arrive here. The AuthenticationException from the
            // else branch is not an IOException, so it passes through unchanged.
            throw AuthenticationException(SERVER_ERROR, "$name at $url cannot be reached: ${e.message}", cause = e)
        } finally {
            // Runs on every path, the throwing ones included.
            connection.disconnect()
        }
    }

    /**
     * The user the server's answer [json] describes, with the id of the details of this module
     * already stored for it (those of the user with that login, or with that e-mail), if any.
     */
    override fun deserialize(json: String?): UserDetails? = json?.let { mapper.readTree(it) }?.let { node ->
        val login = node.path("login").asText()
        // textValue is null when the e-mail is missing or not a string, so e-mail matching is
        // skipped. asText gives "" for a missing login.
        val email = node.path("email").textValue()
        // Loads all login details of this module and scans them in memory. The first one whose
        // user's login equals the fixed login, or whose e-mail is the same, wins.
        val stored = XdLoginUserDetails.query(XdBaseUserDetails::authSetting eq this).toList()
                .firstOrNull { it.user.login == LoginUtils.fix(login) || (email != null && it.email?.email == email) }
        // A null stored gives id "", so user cannot resolve yet.
        ExternalUserDetails(login, node.path("name").textValue(), email, node.path("emailVerified").asBoolean(), name, stored?.uuid ?: "")
    }
}

/** A user as a sign-in server describes it; [id] is that of the stored details, "" when none are. */
class ExternalUserDetails(val login: String, val name: String?, email: String?, emailVerified: Boolean,
                          override val authModuleName: String, override val id: String) : UserDetails {

    override val email: EmailContact? = email?.let {
        object : EmailContact {
            override fun getEmail() = it
            override fun isVerified() = emailVerified
        }
    }

    /**
     * Read as root, whoever is current. Throws when the DAO gives no details, or the details have
     * no user.
     */
    override val user: User
        get() = principalManager.runAsRoot { api.userDetailsDAO.get(id) }?.user ?: throw ItemNotFoundException("No user has the details of $login yet")
}
