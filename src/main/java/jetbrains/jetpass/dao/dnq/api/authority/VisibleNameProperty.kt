package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to XdUser.visibleName. Get and set throw ClassCastException for any other
 * receiver type.
 */
internal object VisibleNameProperty : MutablePropertyReference1() {
    override fun getName(): String = "visibleName"

    /**
     * Must match the JVM getter, which returns a String.
     */
    override fun getSignature(): String = "getVisibleName()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdUser::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdUser).visibleName
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdUser).visibleName = (value as String?)
    }
}
