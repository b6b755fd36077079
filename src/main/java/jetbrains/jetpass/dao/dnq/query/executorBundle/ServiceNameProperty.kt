/*
 * Wraps XdService.name as a mutable property reference object, giving get and set access to that
 * property on an XdService receiver.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to XdService.name
internal object ServiceNameProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(XdService::class.java)

  override val name: String = "name"

  override fun getSignature(): String = "getName()Ljava/lang/String;"

  override fun get(receiver: Any?): Any? = (receiver as XdService).name

  /**
   * The non-null cast makes a null value fail here, so this reference cannot clear name.
   */
  override fun set(receiver: Any?, value: Any?): Unit {
      (receiver as XdService).name = value as String
  }
}
