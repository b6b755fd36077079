/*
 * Acts as a read-only property reference to XdUser.sshPublicKeys. Its name, descriptor, owner and
 * get are the same as those of SshPublicKeysCommentQuery.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

// region Ssh public keys of XdUser
internal object SshPublicKeysQuery : PropertyReference1() {
    override val name: String get() = "sshPublicKeys"

    override fun getSignature(): String = "getSshPublicKeys()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdUser::class.java)

    /**
     * Returns the user's query object as Any?, with the type that the descriptor names. A receiver
     * that is not an XdUser throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdUser).sshPublicKeys
    }
}
