/*
 * Acts as a mutable property reference to an XdEvent's timestamp, which is a Joda-Time DateTime.
 * get and set work on an untyped receiver.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer
import org.joda.time.DateTime

internal object TimestampProperty : MutablePropertyReference1() {
    override val name: String get() = "timestamp"

    /**
     * The descriptor returns org.joda.time.DateTime, so the value is not a java.time type.
     */
    override fun getSignature(): String = "getTimestamp()Lorg/joda/time/DateTime;"

    override fun getOwner(): KDeclarationContainer = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(XdEvent::class.java)

    override fun get(receiver: Any?): Any? {
        return (receiver as XdEvent).timestamp
    }

    /**
     * The nullable DateTime cast accepts null, unlike the non-null cast in TargetIdProperty.set.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdEvent).timestamp = (value as DateTime?)
    }
}
