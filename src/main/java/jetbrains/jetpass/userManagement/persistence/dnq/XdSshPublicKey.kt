package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.ssh.OpenSshPublicKey
import jetbrains.jetpass.ssh.PublicKeyParseException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** An SSH public key of a user, identified by its [fingerPrint]. */
class XdSshPublicKey(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSshPublicKey>() {
        /**
         * Adds the key in OpenSSH text form [data] to [user]; a key the user already has only
         * gets the new comment. Throws [PublicKeyParseException] for text that is no public key
         * and for a key another user has.
         */
        fun create(user: XdBaseUser?, data: String): XdSshPublicKey {
            requireNotNull(user) { "SSH public key needs a user" }
            val parsed = OpenSshPublicKey.parse(data)
            val existing = all().firstOrNull(XdSshPublicKey::fingerPrint eq parsed.fingerPrint)
            if (existing != null && existing.user != user) throw PublicKeyParseException("The SSH public key is already used by another user")
            return (existing ?: new {
                key = parsed.key
                fingerPrint = parsed.fingerPrint
                this.user = user
            }).apply { comment = parsed.comment }
        }
    }

    /** The key without its comment: `<type> <base64 key>`. */
    var key by xdRequiredStringProp()

    var comment by xdStringProp()

    var fingerPrint by xdRequiredStringProp()

    var user: XdBaseUser by xdParent(XdBaseUser::sshPublicKeys)
}
