/*
 * Acts as a mutable property reference to XdBaseUserDetails.email. It has the same name,
 * signature, owner and accessors as DetailsEmailProperty, so the two describe one property.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

internal object EmailProperty : MutablePropertyReference1() {
    override val name: String get() = "email"

    override fun getSignature(): String = "getEmail()Ljetbrains/jetpass/userManagement/persistence/dnq/XdEmailContact;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdBaseUserDetails::class.java)

    /**
     * The result is returned as Any? and holds either an XdEmailContact or null.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdBaseUserDetails).email
    }

    /**
     * A null value passes the nullable cast, while a value of another type throws before the
     * assignment.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUserDetails).email = (value as XdEmailContact?)
    }
}
