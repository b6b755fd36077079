/*
 * Acts as a read-only property reference to an XdUser's sshPublicKeys. The PropertyReference1 base
 * has no set, so the value can only be read through get.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object SshPublicKeysCommentQuery : PropertyReference1() {
    override val name: String get() = "sshPublicKeys"

    /**
     * The descriptor's return type is XdMutableQuery from kotlinx.dnq, not a list.
     */
    override fun getSignature(): String = "getSshPublicKeys()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdUser::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdUser).sshPublicKeys
    }
}
