/*
 * Acts as a read-only property reference to XdUser.vcsUserNames. The PropertyReference1 base gives
 * get but no set.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object VcsUserNamesProperty : PropertyReference1() {
    override val name: String get() = "vcsUserNames"

    /**
     * The descriptor's return type is XdMutableQuery, the same type as the sshPublicKeys
     * references.
     */
    override fun getSignature(): String = "getVcsUserNames()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdUser::class.java)

    /**
     * A receiver that is not an XdUser throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdUser).vcsUserNames
    }
}
