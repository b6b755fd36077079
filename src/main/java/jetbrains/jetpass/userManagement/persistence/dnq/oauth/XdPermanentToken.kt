package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import java.security.SecureRandom
import java.util.Base64

/**
 * A named token a user made to access the services [scopes] without logging in. Only a salted
 * hash of its secret is kept.
 */
class XdPermanentToken(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPermanentToken>() {
        private val random = SecureRandom()

        fun new(name: String?, user: XdUser, scopes: List<XdService>): XdPermanentToken = new {
            this.name = name?.takeIf { it.isNotBlank() } ?: "Permanent token"
            this.user = user
            creationTime = DateTime.now()
            scopes.forEach { this.scopes.add(it) }
        }
    }

    var user: XdUser by xdParent(XdUser::permanentTokens)

    var name by xdRequiredStringProp()

    val scopes by xdLink0_N(XdService)

    var creationTime by xdDateTimeProp()

    var secretHash by xdStringProp()

    var secretSalt by xdStringProp()

    /** The login of the token's user. */
    val username: String get() = user.login

    /** Makes a new secret, keeps its hash and returns it; the secret cannot be read later. */
    fun generateSecret(): String {
        val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        val salt = PasswordHashier.newSalt()
        secretSalt = salt
        secretHash = PasswordHashier.hash(secret, salt)
        return secret
    }

    /** [secret] is this token's secret. */
    fun checkSecret(secret: String): Boolean {
        val salt = secretSalt ?: return false
        val hash = secretHash ?: return false
        return PasswordHashier.matches(secret, salt, hash)
    }
}
