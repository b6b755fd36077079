/*
 * Acts as a mutable property reference to the targetId string of an XdEvent. TimestampProperty
 * does the same for the timestamp of that class.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

// region XdEvent
internal object TargetIdProperty : MutablePropertyReference1() {
    override val name: String get() = "targetId"

    /**
     * The descriptor is for a getter that takes no arguments and returns java.lang.String.
     */
    override fun getSignature(): String = "getTargetId()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdEvent::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdEvent).targetId
    }

    /**
     * The cast is to a non-null String, so null or a non-string value throws before targetId is
     * set.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdEvent).targetId = (value as String)
    }
}
