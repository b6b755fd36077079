package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey

/**
 * The key is read once at construction. [data] is the key itself ("<type> <base64>"), and
 * [openSshKey] the OpenSSH line, i.e. the key followed by its comment.
 */
class JetPassSshPublicKey(xd: XdSshPublicKey) : SshPublicKey {
    override val data: String = xd.key

    val comment: String? = xd.comment

    val fingerPrint: String = xd.fingerPrint

    override val openSshKey: String = listOfNotNull(data, comment).joinToString(" ")
}
