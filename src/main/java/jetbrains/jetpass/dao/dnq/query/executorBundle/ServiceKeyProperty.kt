/*
 * Gives access to a service's key both as a plain property reference and as a hand-built mutable
 * property reference object.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

val serviceKeyProperty = XdService::key

// Property reference to XdService.key
internal object ServiceKeyProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(XdService::class.java)

  override val name: String = "key"

  /**
   * JVM descriptor of the key getter, which takes no arguments and returns String.
   */
  override fun getSignature(): String = "getKey()Ljava/lang/String;"

  override fun get(receiver: Any?): Any? = (receiver as XdService).key

  /**
   * Casting a null value to String throws, so the key can't be cleared through this reference.
   */
  override fun set(receiver: Any?, value: Any?): Unit {
      (receiver as XdService).key = value as String
  }
}
